/*
 * Wraps an ImageWidgetEntity for WidgetWrapper callers: image lookup compares the entity's image
 * id, timestamps default to now, and accept calls handleImage.
 */
package app.widget4

import app.entity.ImageWidgetEntity
import app.entity.WidgetImage
import app.widget2.WidgetEntityHandler

class ImageWidgetWrapper(val imageWidgetEntity: ImageWidgetEntity):WidgetWrapper<ImageWidgetEntity>() {
    override fun containsImage(image: WidgetImage): Boolean {
        // If the entity has no image, its side is null and matches only when image.id is also
        // null.
        return imageWidgetEntity.image?.id == image.id
    }

    override fun getCreateTime(): Long {
        return imageWidgetEntity.createTime?:System.currentTimeMillis()
    }

    override fun getModifyTime(): Long {
        return imageWidgetEntity.modifyTime?:System.currentTimeMillis()
    }

    override val entity: ImageWidgetEntity get() {
        return imageWidgetEntity
    }

    override fun accept(visitor: WidgetEntityHandler) {
        visitor.handleImage(imageWidgetEntity)
    }
}
