/*
 * Adapts a GifWidgetEntity to WidgetWrapper; its one image is matched by id, and accept dispatches
 * it to the visitor's handleVideo.
 */
package app.widget4

import app.entity.GifWidgetEntity
import app.entity.WidgetImage
import app.widget2.WidgetEntityHandler

class GifWidgetWrapper(val gifWidgetEntity: GifWidgetEntity):WidgetWrapper<GifWidgetEntity>() {
    override fun containsImage(image: WidgetImage): Boolean {
        return gifWidgetEntity.image?.id == image.id
    }

    override fun getCreateTime(): Long {
        // Without a stored createTime, each call returns the current time, so results differ
        // between calls.
        return gifWidgetEntity.createTime?:System.currentTimeMillis()
    }

    override fun getModifyTime(): Long {
        return gifWidgetEntity.modifyTime?:System.currentTimeMillis()
    }

    override val entity: GifWidgetEntity get() {
        return gifWidgetEntity
    }

    override fun accept(visitor: WidgetEntityHandler) {
        visitor.handleVideo(gifWidgetEntity)
    }
}
