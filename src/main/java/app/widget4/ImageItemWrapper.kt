/*
 * Adapts an ImageWidgetEntity to WidgetWrapper, matching its single image by id and dispatching to
 * handleImage in accept.
 */
package app.widget4

import app.entity.ImageWidgetEntity
import app.entity.WidgetImage
import app.widget2.WidgetEntityHandler

class ImageItemWrapper(val imageWidgetEntity: ImageWidgetEntity) : WidgetWrapper<ImageWidgetEntity>() {
    override fun containsImage(image: WidgetImage): Boolean {
        return imageWidgetEntity.image?.id == image.id
    }

    override fun getCreateTime(): Long {
        return imageWidgetEntity.createTime ?: System.currentTimeMillis()
    }

    override fun getModifyTime(): Long {
        // When modifyTime is null the current time is returned, so the entity looks just modified
        // on every call.
        return imageWidgetEntity.modifyTime ?: System.currentTimeMillis()
    }

    override val entity: ImageWidgetEntity get() {
        return imageWidgetEntity
    }

    override fun accept(visitor: WidgetEntityHandler) {
        visitor.handleImage(imageWidgetEntity)
    }
}
