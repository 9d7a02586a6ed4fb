/*
 * Shows a GIF as a flipper of still frames. onDataSetChanged frees the previous GifDrawable, loads
 * the record through WidgetRecordRepository and decodes the image's originPath with the record's
 * sampleSize. getCount is the frame count, and getViewAt seeks to the frame at its position. The
 * drawable is the state shared between these calls and is recycled both on reload and in
 * onDestroy.
 */
package me.sysavan.widgetx.service.remote

import android.content.Intent
import android.util.Log
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import app.entity.GifWidgetEntity
import app.util.roundCorners
import app.widget3.WidgetRecordRepository
import me.sysavan.widgetx.R
import pl.droidsonroids.gif.GifDrawable
import pl.droidsonroids.gif.GifDrawableBuilder

/**
 * 动图组件的service：AdapterViewFlipper 的每一项是动图的一帧
 */
class GifFlipperService : RemoteViewsService() {
    companion object {
        const val TAG = "GifFlipperService"
    }

    override fun onGetViewFactory(intent: Intent?): RemoteViewsFactory {
        return GifFlipperViewsFactory(intent, this)
    }

    class GifFlipperViewsFactory(
        private val intent: Intent?,
        private val service: GifFlipperService
    ) : RemoteViewsFactory {
        var widgetId: Int = 0
        var widget: GifWidgetEntity? = null
        var gifDrawable: GifDrawable? = null

        override fun onCreate() {
            // Without an intent the id stays 0 and the flipper stays empty.
            widgetId = intent?.getIntExtra("extra_widget_id", 0) ?: 0
        }

        /**
         * Runs on a binder thread, so the record and the GIF are read synchronously here.
         */
        override fun onDataSetChanged() {
            try {
                // The old drawable is recycled first, so each refresh releases it before a new one
                // is built.
                gifDrawable?.recycle()
                gifDrawable = null
                widget = WidgetRecordRepository().findRecordWithImage(widgetId)
                // With no record or no origin path, gifDrawable stays null and getCount is 0.
                val path = widget?.image?.originPath ?: return
                gifDrawable = GifDrawableBuilder()
                    .from(path)
                    .sampleSize(widget?.sampleSize ?: 1)
                    .build()
            } catch (e: Exception) {
                // A failure is only logged; widget may already be set, but without a drawable the
                // flipper stays empty.
                Log.e(TAG, e.message, e)
            }
        }

        override fun getViewAt(position: Int): RemoteViews {
            val rv = RemoteViews(service.packageName, R.layout.layout_single_image_empty)
            val drawable = gifDrawable ?: return rv
            val image = widget?.image
            val radius = (image?.radius ?: 0).toFloat()
            // Positions map one-to-one onto frame indices 0 to numberOfFrames - 1.
            val frame = drawable.seekToFrameAndGet(position)
            // Corners are rounded only for a positive radius; radius 0 keeps the frame as decoded.
            rv.setImageViewBitmap(R.id.iv, if (radius > 0f) frame.roundCorners(radius) else frame)
            // Without an image record, alpha defaults to 255, fully opaque.
            rv.setInt(R.id.iv, "setAlpha", image?.alpha ?: 255)
            return rv
        }

        override fun getCount(): Int = gifDrawable?.numberOfFrames ?: 0

        override fun getLoadingView(): RemoteViews? = null

        override fun getItemId(position: Int): Long = position.toLong()

        override fun getViewTypeCount(): Int = 1

        override fun hasStableIds(): Boolean = true

        override fun onDestroy() {
            gifDrawable?.recycle()
            gifDrawable = null
        }
    }
}
