/*
 * Tracks registered widget ids and redraws them as host lifecycle events arrive. handleAction adds
 * an id when extra_action is 1 and removes it otherwise. onStop and onPause push a static
 * thumbnail to each tracked id. onStart and onResume ask GifWidget to update each id, but only
 * while active is true and paused is false at that moment.
 */
package app.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.graphics.Bitmap
import android.os.BaseBundle
import android.widget.RemoteViews
import app.io.ImageLoader
import app.util.toFileUri
import app.widget3.WidgetRecordRepository
import async.SimpleAsync
import me.sysavan.widgetx.R
import me.sysavan.widgetx.widget.gif.GifWidget

class GifWidgetController(
    private val context: Context
) : WidgetHandler, WidgetLifecycle {

    override fun onCreate() {
        // ignore
    }

    override fun onAttach(context: Context) {
        // ignore
    }

    /**
     * This is a HashSet, so registering the same id twice keeps a single entry.
     */
    private val widgetIds = HashSet<Int>()

    private var active = true

    private var paused = false

    override fun handleAction(data: BaseBundle, success: () -> Unit) {
        val widgetId = data.getInt("extra_widget_id", 0)
        val action = data.getInt("extra_action", 1)
        // A missing extra_action defaults to 1, so such a bundle registers the id, and that id is
        // 0 when extra_widget_id is also absent.
        if (action == 1) {
            this.widgetIds += widgetId
        } else {
            this.widgetIds -= widgetId
            // success fires only after a removal that leaves the set empty, which includes
            // removing an unknown id from an already empty set.
            if (this.widgetIds.isEmpty()) success.invoke()
        }

    }

    override fun onDestroy() {
        // ignore
    }

    override fun onResume() {
        paused = false

        if (active) {
            val manager = AppWidgetManager.getInstance(context)
            widgetIds.forEach {
                GifWidget.updateWidget(context, manager, it)
            }
        }
    }

    override fun onStop() {
        val manager = AppWidgetManager.getInstance(context)
        active = false
        widgetIds.forEach {
            renderWidget(manager, it)
        }
    }

    override fun onPause() {
        val manager = AppWidgetManager.getInstance(context)
        paused = true
        widgetIds.forEach {
            renderWidget(manager, it)
        }
    }

    override fun onStart() {
        active = true

        // Between onPause and onResume nothing is redrawn here, and onResume performs the update
        // once paused is cleared.
        if (paused) {
            // ignore
        } else {
            val manager = AppWidgetManager.getInstance(context)
            widgetIds.forEach {
                GifWidget.updateWidget(context, manager, it)
            }
        }
    }

    private fun renderWidget(manager: AppWidgetManager, widgetId: Int) {
        SimpleAsync(context) {
            // The record lookup and thumbnail load run inside SimpleAsync. The block yields null
            // when no record with an image exists for the id.
            WidgetRecordRepository().findRecordWithImage(widgetId)?.let { record ->
                ImageLoader.fetchPathThumbnail(context, record.image?.path.toFileUri())
            }
        }.postResultSafely { bitmap ->
            RemoteViews(context.packageName, R.layout.layout_single_widget_image).apply {
                setImageViewBitmap(R.id.iv, bitmap)
            }.let { views ->
                manager.updateAppWidget(widgetId, views)
            }
        }
    }
}
