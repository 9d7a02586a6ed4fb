/*
 * Declares one callback per widget entity type, implemented by WidgetEntityCollector, which
 * gathers entities with bound widgets, and by WidgetEntityDispatcher, which passes them to delete
 * calls.
 */
package app.widget2

import app.entity.CarouselWidgetEntity
import app.entity.ElementWidgetEntity
import app.entity.FakeIconWidget2
import app.entity.GifWidgetEntity
import app.entity.ImageWidgetEntity
import app.entity.MultiBlockWidgetEntity

interface WidgetEntityHandler {
    fun handleFakeIcon(entity: FakeIconWidget2)

    fun handleImage(entity: ImageWidgetEntity)

    fun handleElement(entity: ElementWidgetEntity)

    fun handleGif(entity: MultiBlockWidgetEntity)

    fun handleAnimation(entity: CarouselWidgetEntity)

    fun handleVideo(entity: GifWidgetEntity)
}
