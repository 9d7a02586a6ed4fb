/*
 * Shows a stored picture and title as a home-screen widget, one record per widget id. For each id,
 * onUpdate calls updateWidget, whose SimpleAsync block loads the record from WidgetRepository3 and
 * decodes its image file resized to the widget frame. postResultSafely then hands the record to
 * renderWidget, which builds the views and pushes them. On delete, each id's record is removed and
 * a toast confirms it.
 */
package me.sysavan.widgetx.widget.fakeicon

import android.appwidget.AppWidgetManager
import android.content.Context
import android.graphics.Bitmap
import android.util.TypedValue
import android.widget.RemoteViews
import app.entity.FakeIconWidget2
import app.io.DensityUtils
import app.io.ImageLoader
import app.util.applyImageShape
import app.util.createPendingIntent
import app.util.error
import app.util.isOne
import app.util.parseAction
import app.util.showToastText
import app.util.toFileUri
import app.widget3.WidgetRepository3
import async.SimpleAsync
import me.sysavan.widgetx.R
import me.sysavan.widgetx.widget.BaseWidget

class FakeIconWidget : BaseWidget() {

    override fun onDisabled(context: Context) {
    }

    override fun onEnabled(context: Context) {
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        // One delete per removed id. Any error is dropped, so a failed delete never stops
        // super.onDeleted.
        for (id in appWidgetIds) {
            SimpleAsync(context) {
                WidgetRepository3().deleteWidgetById(id)
            }.postResultSafely {
                context.showToastText(context.getString(R.string.deleted_widget_message, id))
            }.setErrorHandler { e -> }
        }
        super.onDeleted(context, appWidgetIds)
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        // Each id gets its own SimpleAsync task, so an error on one record goes to that task's
        // handler and the other ids still update.
        for (id in appWidgetIds) {
            updateWidget(context, appWidgetManager, id)
        }
    }

    companion object {

        /**
         * The round layout is chosen only when the caller passes true, which renderWidget does
         * when image.isCircle.isOne() holds.
         */
        fun layoutFor(circle: Boolean): Int {
            return if (circle) R.layout.widget_fake_icon_round else R.layout.widget_fake_icon
        }

        fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            SimpleAsync(context) {
                val value = WidgetRepository3().findWidgetWithImage(appWidgetId)
                // A record without an image skips decoding, so its bitmap stays null and
                // renderWidget draws nothing for it.
                value?.image?.let {
                    val fileUri = it.path.toFileUri() // 获取对应图片文件uri
                    // The stored width and height are converted to pixels with the current
                    // resources, so the bitmap is decoded at the frame's pixel size instead of the
                    // file's full size.
                    val frameWidth = DensityUtils.toPx(value.width, context.resources)
                    val frameHeight = DensityUtils.toPx(value.height, context.resources)
                    it.bitmap = ImageLoader.fetchPathResized(context, fileUri, frameWidth, frameHeight)
                }
                value
            }.postResultSafely {
                renderWidget(it, context, appWidgetManager, appWidgetId)
            }.setErrorHandler { e ->
                error(e.message, e)
            }
        }

        fun renderWidget(entity: FakeIconWidget2, context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            val image = entity.image
            val bitmap = image?.bitmap
            // If any check fails, updateAppWidget is never called and the widget keeps whatever
            // views it showed before.
            if (image != null && bitmap != null && !bitmap.isRecycled) {
                val srcBitmap: Bitmap = bitmap.applyImageShape(image)
                val remoteViews = RemoteViews(context.packageName, layoutFor(image.isCircle.isOne()))
                remoteViews.setTextViewText(R.id.tv, entity.title)
                remoteViews.setImageViewBitmap(R.id.iv, srcBitmap)
                // Only top padding is set, so these two values move the image and title down
                // independently.
                remoteViews.setViewPadding(R.id.iv, 0, entity.imagePaddingTop, 0, 0)
                remoteViews.setViewPadding(R.id.tv, 0, entity.textPaddingTop, 0, 0)
                // Sizing in sp makes the title follow the user's font scale.
                remoteViews.setTextViewTextSize(R.id.tv, TypedValue.COMPLEX_UNIT_SP, entity.fontSize.toFloat())
                remoteViews.setTextColor(R.id.tv, entity.textColor)
                // A null action skips parseAction, and createPendingIntent receives null.
                remoteViews.setOnClickPendingIntent(R.id.layout, createPendingIntent(entity.action?.parseAction(), context))

                appWidgetManager.updateAppWidget(appWidgetId, remoteViews)
            }
        }
    }

}
