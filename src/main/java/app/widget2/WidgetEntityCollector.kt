/*
 * Gathers widget entities whose app widget is still bound on the device. Each handle method reads
 * the entity's temp flag and appWidgetId and picks the provider class for that entity kind. It
 * then passes these to collectIfWidgetExists, which asks AppWidgetManager for the ids currently
 * bound to that provider and adds the entity to the shared entities set on a match. Entities with
 * a null appWidgetId return early, before any lookup. Callers feed entities through the handler
 * methods first, then read entities.
 */
package app.widget2

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import app.entity.CarouselWidgetEntity
import app.entity.ElementWidgetEntity
import app.entity.FakeIconWidget2
import app.entity.GifWidgetEntity
import app.entity.ImageWidgetEntity
import app.entity.MultiBlockWidgetEntity
import app.util.isOne
import me.sysavan.widgetx.widget.element.ElementWidget
import me.sysavan.widgetx.widget.fakeicon.FakeIconWidget
import me.sysavan.widgetx.widget.gif.GifWidget
import me.sysavan.widgetx.widget.image.ImageWidget
import me.sysavan.widgetx.widget.longpic.LongPictureWidget
import me.sysavan.widgetx.widget.multiblock.MultiBlockWidget
import me.sysavan.widgetx.widget.carousel.CarouselWidget

class WidgetEntityCollector(val context: Context) : WidgetEntityHandler {

    /**
     * Obtained once at construction and reused for every id lookup below.
     */
    val appWidgetManager = AppWidgetManager.getInstance(context)

    /**
     * A HashSet, so handling the same entity twice stores it once, as far as its equals treats the
     * two as equal; nothing in this class ever clears it.
     */
    val entities = HashSet<Any>()

    override fun handleFakeIcon(entity: FakeIconWidget2) {
        val isTemp = entity.temp.isOne()
        val appWidgetId = entity.appWidgetId ?: return
        collectIfWidgetExists(
            isTemp,
            FakeIconWidget::class.java,
            appWidgetId,
            entity
        )
    }

    override fun handleImage(entity: ImageWidgetEntity) {
        val isTemp = entity.temp.isOne()
        // imageType 0 selects ImageWidget; every other value, including negatives, selects
        // LongPictureWidget.
        val widgetClass = if (entity.imageType == 0) {
            // 图片
            ImageWidget::class.java
        } else {
            LongPictureWidget::class.java
        }
        // The temp flag is already computed here, but a null id still ends the call with nothing
        // collected.
        val appWidgetId = entity.appWidgetId ?: return
        collectIfWidgetExists(
            isTemp,
            widgetClass,
            appWidgetId,
            entity
        )
    }

    override fun handleElement(entity: ElementWidgetEntity) {
        val isTemp = entity.temp.isOne()
        val appWidgetId = entity.appWidgetId ?: return
        collectIfWidgetExists(
            isTemp,
            ElementWidget::class.java,
            appWidgetId,
            entity
        )
    }

    override fun handleGif(entity: MultiBlockWidgetEntity) {
        val isTemp = entity.temp.isOne()
        val appWidgetId = entity.appWidgetId ?: return
        collectIfWidgetExists(
            isTemp,
            MultiBlockWidget::class.java,
            appWidgetId,
            entity
        )
    }

    override fun handleAnimation(entity: CarouselWidgetEntity) {
        val isTemp = entity.temp.isOne()
        val appWidgetId = entity.appWidgetId ?: return
        collectIfWidgetExists(
            isTemp,
            CarouselWidget::class.java,
            appWidgetId,
            entity
        )
    }

    override fun handleVideo(entity: GifWidgetEntity) {
        val isTemp = entity.temp.isOne()
        val appWidgetId = entity.appWidgetId ?: return
        collectIfWidgetExists(
            isTemp,
            GifWidget::class.java,
            appWidgetId,
            entity
        )
    }

    // Collects the entity only when it is not temporary and its widget is still placed
    fun collectIfWidgetExists(
        isTemp: Boolean,
        widgetClass: Class<*>,
        appWidgetId: Int,
        entity: Any
    ) {
        // A temporary entity is dropped without querying AppWidgetManager at all.
        if (!isTemp) {
            // Queried on each call rather than cached, so every check sees the ids bound at that
            // moment; e.g. with provider ids [5, 9], an entity with appWidgetId 9 is added and one
            // with 7 is not.
            val appWidgetIds = appWidgetManager.getAppWidgetIds(ComponentName(context, widgetClass))
            if (appWidgetIds.contains(appWidgetId)) {
                entities.add(entity)
            }
        }
    }
}
