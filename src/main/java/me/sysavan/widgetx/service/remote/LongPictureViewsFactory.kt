/*
 * Shows a tall picture in a widget list as square slices, each as tall as the picture is wide.
 * loadImage reads path and alpha from WidgetStore, measures the picture and picks a sample size in
 * the background, and refreshes the list when path or alpha changed. getCount and getViewAt cut
 * and decode slices from those fields, caching them by position.
 */
package me.sysavan.widgetx.service.remote

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.graphics.Rect
import android.net.Uri
import android.util.Log
import android.util.LruCache
import android.view.WindowManager
import android.widget.RemoteViews
import android.widget.RemoteViewsService

import androidx.core.net.toUri

import app.util.CacheUtils
import app.util.toFileUri
import app.widget3.WidgetStore

import async.SimpleAsync

import me.sysavan.widgetx.R
import me.sysavan.widgetx.widget.longpic.LongPictureWidget

class LongPictureViewsFactory(
        private val intent: Intent?,
        private val service: LongPictureService
) : RemoteViewsService.RemoteViewsFactory {
    var widgetId: Int = 0
    lateinit var uri: Uri
    var imageWidth = 0
    var imageHeight = 0
    /**
     * Passed as inSampleSize, so slices are decoded at 1/sampleSize scale while their rects stay
     * in original pixels.
     */
    var sampleSize = 1
    var alpha = 255
    /**
     * Holds decoded slices keyed by list position and is cleared in loadImage when the picture
     * changes.
     */
    val cache: LruCache<Int, Bitmap> = BitmapCache(CacheUtils.getSmallCacheSize())

    override fun getViewAt(position: Int): RemoteViews {
        val rv = RemoteViews(service.packageName, R.layout.layout_single_image)
        val inputStream = service.contentResolver.openInputStream(uri)
        // On a cache hit the new stream is just closed; on a miss with no stream the bitmap stays
        // null.
        val bitmap = cache.get(position)?.also { inputStream?.close() } ?: inputStream?.use { stream ->
            val decoder = BitmapRegionDecoder.newInstance(stream, true) ?: return rv
            // For width 1080 and height 2500, position 2 covers rows 2160 to 2500, with the bottom
            // clamped to the picture height.
            val rect = Rect(
                    0, position * imageWidth, imageWidth, ((position + 1) * imageWidth)
                    .let { if (it > imageHeight) imageHeight else it }
            )
            val options = BitmapFactory.Options()
            options.inSampleSize = sampleSize
            // The finally block recycles the decoder even when decoding throws.
            try { decoder.decodeRegion(rect, options) } finally { decoder.recycle() }.also { cache.put(position, it) }
        }

        rv.setImageViewBitmap(R.id.iv, bitmap)
        rv.setInt(R.id.iv, "setAlpha", alpha)
        return rv
    }

    override fun getLoadingView(): RemoteViews {
        return RemoteViews(service.packageName, R.layout.layout_single_image)
    }

    override fun getItemId(position: Int): Long = position.toLong()

    // 图片按宽度切成若干正方形片段，最后一段可能不足
    override fun getCount(): Int {
        if (imageHeight == 0) {
            return 0
        }
        // This is ceiling division: height 2500 and width 1080 give 2, plus 1 for the 340-pixel
        // remainder, so 3 slices.
        var count = imageHeight / imageWidth
        if (imageHeight % imageWidth != 0) {
            count++
        }
        return count
    }

    override fun getViewTypeCount(): Int = 1

    override fun hasStableIds(): Boolean = false

    override fun onDataSetChanged() {
        loadImage()
    }

    fun loadImage() {
        SimpleAsync(service) {
            var reload = false
            val widgetTable = WidgetStore().getImageWidgetWithImage(widgetId)
            val imagePath = widgetTable?.image?.originPath
            val newUri = imagePath.toFileUri().toUri()
            // The isInitialized check is needed because uri is unset on the first call.
            if (!this@LongPictureViewsFactory::uri.isInitialized || uri != newUri) {
                uri = newUri
                reload = true
                // Slices of the previous picture must not be shown for the new one.
                cache.evictAll()
            }

            val newAlpha = widgetTable?.image?.alpha ?: 0xFF
            if (alpha != newAlpha) {
                alpha = newAlpha
                reload = true
            }

            val inputStream = service.contentResolver.openInputStream(newUri)
            inputStream?.use { stream ->
                val options = BitmapFactory.Options()
                options.inJustDecodeBounds = true
                BitmapFactory.decodeStream(stream, null, options)
                val originHeight = options.outHeight
                val originWidth = options.outWidth
                val windowService = service.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                val screenWidth = windowService.defaultDisplay.width

                imageWidth = originWidth
                imageHeight = originHeight
                // Integer division means width 2160 on a 1080-wide screen gives 2, while 1500
                // gives 1, so only whole multiples lower the resolution.
                val scaleWidth = if (originWidth > screenWidth) screenWidth else originWidth
                val sample = originWidth / scaleWidth
                sampleSize = if (sample > 0) sample else 1
            }

            reload
        }.postResultSafely {
            if (it) {
                // This makes the host call onDataSetChanged and rerun loadImage, which then finds
                // nothing changed and returns false, ending the cycle.
                AppWidgetManager.getInstance(service).notifyAppWidgetViewDataChanged(widgetId,
                        R.id.list)
            }
        }.setErrorHandler {
            Log.e(LongPictureService.TAG, it.message, it)
        }
    }

    override fun onCreate() {
        // Without an intent no load runs and imageHeight stays 0, so getCount reports no rows.
        intent ?: return
        widgetId = intent.getIntExtra("extra_widget_id", 0)
        loadImage()
    }

    override fun onDestroy() {
        val appWidgetManager = AppWidgetManager.getInstance(service)
        val appWidgetIds = appWidgetManager.getAppWidgetIds(ComponentName(service,
                LongPictureWidget::class.java))
        for (id in appWidgetIds) {
            // Rebuilds every LongPictureWidget instance when this factory is torn down.
            LongPictureWidget.updateWidget(service, appWidgetManager, id)
        }

    }
}
