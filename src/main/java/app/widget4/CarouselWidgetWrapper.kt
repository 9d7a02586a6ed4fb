/*
 * Adapts a CarouselWidgetEntity to WidgetWrapper so callers can query it like other widget kinds,
 * and accept hands the entity to the visitor's handleAnimation.
 */
package app.widget4

import app.entity.CarouselWidgetEntity
import app.entity.WidgetImage
import app.widget2.WidgetEntityHandler

class CarouselWidgetWrapper(private val carouselWidgetEntity: CarouselWidgetEntity):WidgetWrapper<CarouselWidgetEntity>() {
    override fun containsImage(image: WidgetImage): Boolean {
        // A null image list counts as no match; otherwise images are compared by id alone.
        return carouselWidgetEntity.images?.any { it.id == image.id } ?: false
    }

    override fun getCreateTime(): Long {
        // A missing timestamp falls back to the clock, which is read again on each call.
        return carouselWidgetEntity.createTime?:System.currentTimeMillis()
    }

    override fun getModifyTime(): Long {
        return carouselWidgetEntity.modifyTime?:System.currentTimeMillis()
    }

    override val entity: CarouselWidgetEntity get() {
        return carouselWidgetEntity
    }

    override fun accept(visitor: WidgetEntityHandler) {
        visitor.handleAnimation(carouselWidgetEntity)
    }
}
