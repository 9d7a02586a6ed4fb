/*
 * Adapts a MultiBlockWidgetEntity to WidgetWrapper; it tracks one image by id, and accept
 * dispatches the entity to the visitor's handleGif.
 */
package app.widget4

import app.entity.MultiBlockWidgetEntity
import app.entity.WidgetImage
import app.widget2.WidgetEntityHandler

class MultiBlockWidgetWrapper(val multiBlockWidget: MultiBlockWidgetEntity):WidgetWrapper<MultiBlockWidgetEntity>() {
    override fun containsImage(image: WidgetImage): Boolean {
        return multiBlockWidget.image?.id == image.id
    }

    override fun getCreateTime(): Long {
        // createTime and modifyTime both fall back to System.currentTimeMillis when unset, and
        // that value is read again on each call.
        return multiBlockWidget.createTime?:System.currentTimeMillis()
    }

    override fun getModifyTime(): Long {
        return multiBlockWidget.modifyTime?:System.currentTimeMillis()
    }

    override val entity: MultiBlockWidgetEntity get() {
        return multiBlockWidget
    }

    override fun accept(visitor: WidgetEntityHandler) {
        visitor.handleGif(multiBlockWidget)
    }
}
