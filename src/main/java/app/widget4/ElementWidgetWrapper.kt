/*
 * Adapts an ElementWidgetEntity to WidgetWrapper, where images can sit in picture elements or in
 * element backgrounds; accept hands the entity to handleElement.
 */
package app.widget4

import app.entity.ElementWidgetEntity
import app.entity.PictureElement
import app.entity.WidgetImage
import app.widget2.WidgetEntityHandler

class ElementWidgetWrapper(val elementWidgetEntity: ElementWidgetEntity):WidgetWrapper<ElementWidgetEntity>() {
    override fun containsImage(image: WidgetImage): Boolean {
        // Only PictureElement entries are inspected among the elements, and the background list is
        // checked only if no element matched; comparison is by id.
        return elementWidgetEntity.getElements().any { it is PictureElement && it.image?.id == image.id}
                || elementWidgetEntity.elementBackgrounds.any { it.image?.id == image.id }
    }

    override fun getCreateTime(): Long {
        return elementWidgetEntity.createTime?:System.currentTimeMillis()
    }

    override fun getModifyTime(): Long {
        return elementWidgetEntity.modifyTime?:System.currentTimeMillis()
    }

    override val entity: ElementWidgetEntity get() {
        return elementWidgetEntity
    }

    override fun accept(visitor: WidgetEntityHandler) {
        visitor.handleElement(elementWidgetEntity)
    }
}
