/*
 * Plays a GIF once on a widget, blocking the calling thread, optionally alongside an audio clip,
 * then shows the static rounded image. Each frame is decoded, rounded when a radius is set,
 * wrapped in RemoteViews, and pushed after a sleep that pads the frame to playSpeed milliseconds.
 * An interrupt ends playback quietly; any other error releases the player and is rethrown.
 */
package app.widget.gif

import android.appwidget.AppWidgetManager
import android.content.Context
import android.media.MediaPlayer
import android.widget.RemoteViews
import app.entity.GifWidgetEntity
import app.util.FileStore
import app.util.MediaPlayerHelper
import app.util.roundCorners
import me.sysavan.widgetx.R
import me.sysavan.widgetx.widget.gif.GifWidget
import pl.droidsonroids.gif.GifDrawableBuilder
import java.io.File

class GifWidgetUpdater(
    val context: Context,
    var widget: GifWidgetEntity
) : Runnable {
    override fun run() {
        // If interrupted before starting, the player helper is released with null and nothing is
        // drawn.
        if (Thread.interrupted()) {
            MediaPlayerHelper.release(null)
            return
        }
        // Declared outside the try so that each catch branch can release it.
        var mediaPlayer: MediaPlayer? = null
        try {
            // 音频播放，可有可无
            mediaPlayer = widget.audio?.let {
                // audio holds a file name that is resolved inside the app's audio directory.
                val audio = File(FileStore.getAudioDir(context), it)
                MediaPlayerHelper.createPlayer(audio)
            }
            val gifDrawable = GifDrawableBuilder()
                .from(widget.image?.originPath)
                .sampleSize(widget.sampleSize ?: 1)
                .build()
            val manager = AppWidgetManager.getInstance(context)
            for (index in 0 until gifDrawable.numberOfFrames) {
                val before = System.currentTimeMillis()
                // 设置了圆角时裁剪圆角
                val bitmap = widget.image?.radius?.takeIf { it > 0 }?.let { radius ->
                    gifDrawable.seekToFrameAndGet(index).roundCorners(radius.toFloat())
                } ?: gifDrawable.seekToFrameAndGet(index)
                val views = RemoteViews(context.packageName, R.layout.layout_single_image_empty).apply {
                    setImageViewBitmap(R.id.iv, bitmap)
                    setInt(R.id.iv, "setAlpha", widget.image?.alpha ?: 255)
                }
                val after = System.currentTimeMillis()
                // With playSpeed 80 and 30 ms of work the sleep is 50 ms; with 100 ms of work it
                // is -20, clamped to 0, so there is no sleep. 50 ms is used when playSpeed is
                // null.
                val delay =
                    ((widget.playSpeed?.toLong() ?: 50) - (after - before)).coerceAtLeast(0)
                if (delay > 0) {
                    // An interrupt during the sleep throws InterruptedException, which is caught
                    // below and ends playback.
                    Thread.sleep(delay)
                }
                manager.updateAppWidget(
                    widget.appWidgetId ?: 0,
                    views,
                )
            }
            // 绘制完毕
            GifWidget.updateRoundedImage(context, manager, widget)
            // 释放播放器
            MediaPlayerHelper.release(mediaPlayer)
        } catch (e: InterruptedException) {
            // 允许中断
            MediaPlayerHelper.release(mediaPlayer)
        } catch (e: Throwable) {
            // The player is released before the error goes up to the caller.
            MediaPlayerHelper.release(mediaPlayer)
            throw e
        }
    }
}
