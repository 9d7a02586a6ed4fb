/*
 * Removes widget entities by routing each one to a storage helper for its kind. Every handler
 * method forwards its entity to exactly one delegate's delete or remove call. The delegates are
 * created lazily, so a helper is built only when the first entity of its kind arrives, then reused
 * by this dispatcher.
 */
package app.widget2

import android.content.Context
import app.entity.CarouselWidgetEntity
import app.entity.ElementWidgetEntity
import app.entity.FakeIconWidget2
import app.entity.GifWidgetEntity
import app.entity.ImageWidgetEntity
import app.entity.MultiBlockWidgetEntity
import app.widget3.WidgetRecordRepository
import app.widget3.WidgetRepository
import app.widget3.WidgetRepository2
import app.widget3.WidgetRepository3
import app.widget3.WidgetStore
import app.widget3.WidgetWithActionsStore

/**
 * entity的dispatcher
 */
class WidgetEntityDispatcher(val context: Context) : WidgetEntityHandler {

    /**
     * Kotlin's lazy is synchronized by default, so concurrent first calls still build a single
     * instance of each delegate.
     */
    val elementDelegate by lazy { WidgetRepository2() }

    val imageDelegate by lazy { WidgetStore() }

    val fakeIconDelegate by lazy { WidgetRepository3() }

    val videoDelegate by lazy { WidgetRecordRepository() }

    val stillDelegate by lazy { WidgetRepository() }

    val gifDelegate by lazy { WidgetWithActionsStore() }

    override fun handleFakeIcon(entity: FakeIconWidget2) {
        fakeIconDelegate.deleteWidget(entity)
    }

    override fun handleImage(entity: ImageWidgetEntity) {
        imageDelegate.removeImageWidget(entity)
    }

    override fun handleElement(entity: ElementWidgetEntity) {
        elementDelegate.removeWidget(entity)
    }

    override fun handleGif(entity: MultiBlockWidgetEntity) {
        gifDelegate.removeMultiBlockWidget(entity)
    }

    override fun handleAnimation(entity: CarouselWidgetEntity) {
        // CarouselWidgetEntity values go to the WidgetRepository held in stillDelegate.
        stillDelegate.deleteWidget(entity)
    }

    override fun handleVideo(entity: GifWidgetEntity) {
        videoDelegate.deleteRecord(entity)
    }
}
