/*
 * Plays a GIF on one home-screen widget. Whatever thread calls run() gets its own Looper, and a
 * repeating frame task on it decodes each frame and posts the drawing to mainHandler. run() loads
 * the widget record and GifDrawable, then blocks in Looper.loop until stop() or a lost registry
 * claim quits the looper, and finally removes itself from the TaskRegistry. Other threads steer
 * playback through the atomic state and suspended flags and the handler: pause and suspendUpdates
 * stop rescheduling, and resume and resumeUpdates post the frame task again. Each frame must
 * re-claim the widget id in the registry, or playback stops.
 */
package app.widget.gif

import android.appwidget.AppWidgetManager
import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.widget.RemoteViews
import app.entity.GifWidgetEntity
import app.util.cacheGifFrames
import app.util.CacheUtils.getLargeCacheSize
import app.util.isOne
import app.widget.WidgetDispatcher
import app.widget3.WidgetRecordRepository
import me.sysavan.widgetx.R
import pl.droidsonroids.gif.GifDrawable
import pl.droidsonroids.gif.GifDrawableBuilder
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * GIF小部件动画：在独立的Looper线程中逐帧刷新画面
 */
class GifWidgetAnimator(
    val context: Context,
    private val manager: WidgetDispatcher.TaskRegistry,
    val appWidgetId: Int,
    val mainHandler: Handler,
) : Runnable {

    /**
     * LruCache capacity is compared with the sum of sizeOf values, so sizes are in KiB: a 400x400
     * ARGB_8888 frame of 640000 bytes counts as 625. A miss is never filled by create, and evicted
     * bitmaps are not recycled here.
     */
    private class FrameCache(size: Int) : LruCache<Int, Bitmap>(size) {
        override fun sizeOf(key: Int, value: Bitmap): Int {
            return value.allocationByteCount / 1024
        }

        override fun create(key: Int): Bitmap? {
            return null
        }

        override fun entryRemoved(evicted: Boolean, key: Int, oldValue: Bitmap, newValue: Bitmap?) {}
    }

    /**
     * Stays null until runLooper builds it on the playback thread, so pause, resume and stop
     * called earlier only change state.
     */
    private var handler: Handler? = null

    /**
     * Wrapped by the frame count at the start of each tick.
     */
    private var frameIndex = 0

    /**
     * Milliseconds between frames; replaced by the widget's playSpeed on load.
     */
    private var frameDelay = 200L

    /**
     * Used only after preloading succeeds; while it is null or empty, every frame is decoded from
     * the GifDrawable.
     */
    private var frameCache: LruCache<Int, Bitmap>? = null

    private lateinit var widget: GifWidgetEntity

    private lateinit var gifDrawable: GifDrawable

    // 播放状态
    private val state = AtomicInteger(STATE_INIT)

    // 暂停刷新
    private val suspended = AtomicBoolean(false)

    /**
     * If there is no record, state becomes STOPPED and widget stays uninitialized, so runLooper
     * exits at its hasWidget check.
     */
    fun loadWidgetGif() {
        state.set(STATE_INIT)
        val w = WidgetRecordRepository().findRecordWithImage(appWidgetId)
        if (w == null) {
            state.set(STATE_STOPPED)
            return;
        }
        widget = w
        gifDrawable = GifDrawableBuilder()
            .from(widget.image?.originPath)
            .sampleSize(widget.sampleSize ?: 1)
            .build()
        // 更新帧播放间隔
        frameDelay = widget.playSpeed?.toLong() ?: 200L
        // 如果开启预加载
        if (widget.preload.isOne()) {
            // 缓存帧
            val frame = FrameCache(getLargeCacheSize())
            val radius = (widget.image?.radius ?: 0).toFloat()
            // The cache is used only when cacheGifFrames reports success; frames are cached with
            // the image's corner radius.
            if (cacheGifFrames(gifDrawable, frame, radius)) {
                frameCache = frame
            }
        } else {
            // With preload off, any earlier cache is emptied so later lookups miss and fall back
            // to decoding.
            frameCache?.evictAll()
        }
    }

    fun hasWidget() = this::widget.isInitialized

    /**
     * Removing the queued task ends the chain, and a tick that is already running won't reschedule
     * because state is no longer RUNNING.
     */
    fun pause() {
        state.set(STATE_PAUSED)
        handler?.removeCallbacks(frameRunnable)
    }

    /**
     * Removing first keeps a single chain of frame tasks; posting twice would run two chains and
     * play at double speed.
     */
    fun resume() {
        state.set(STATE_RUNNING)
        handler?.apply {
            removeCallbacks(frameRunnable)
            post(frameRunnable)
        }
    }

    /**
     * The queued task is left in place, so one more frame is drawn before rescheduling stops.
     */
    fun suspendUpdates() {
        suspended.set(true)
    }

    fun resumeUpdates() {
        suspended.set(false)
        // 恢复刷新并立即重新投递帧任务
        handler?.apply {
            removeCallbacks(frameRunnable)
            post(frameRunnable)
        }
    }

    /**
     * quitSafely lets already-due messages run, then ends Looper.loop so run() reaches its finally
     * block.
     */
    fun stop() {
        state.set(STATE_STOPPED)
        handler?.apply {
            removeCallbacks(frameRunnable)
            this.looper.quitSafely()
        }
    }

    private val frameRunnable = object : Runnable {

        // Runs on the main thread and builds fresh RemoteViews for each frame; alpha defaults to
        // 255, fully opaque.
        private fun drawFrame(bitmap: Bitmap) {
            val views = RemoteViews(context.packageName, R.layout.layout_single_image_empty)
            views.apply {
                setImageViewBitmap(R.id.iv, bitmap)
                setInt(R.id.iv, "setAlpha", widget.image?.alpha ?: 255)
            }
            val manager = AppWidgetManager.getInstance(context)
            manager.updateAppWidget(
                widget.appWidgetId ?: 0,
                views,
            )
        }

        override fun run() {
            // An interrupt ends this tick without posting the next one.
            if (Thread.interrupted()) {
                return
            }
            // With 10 frames, an index of 10 wraps to 0, so playback loops.
            frameIndex %= gifDrawable.numberOfFrames
            // 复用缓存的帧
            val frame = frameCache?.let {
                val cache = it[frameIndex]
                // 非null且有效
                if (cache != null && !cache.isRecycled) {
                    // Reads the entry again and decodes if that read comes back null.
                    it.get(frameIndex) ?: gifDrawable.seekToFrameAndGet(frameIndex)
                } else {
                    // 解析
                    gifDrawable.seekToFrameAndGet(frameIndex)
                }
            } ?: gifDrawable.seekToFrameAndGet(frameIndex)

            frameIndex++
            mainHandler.post { drawFrame(frame) }
            // Each tick asks the registry whether this thread still owns appWidgetId.
            val claimed = manager.claim(appWidgetId, Thread.currentThread())
            // 拿到锁，执行下一次
            if (claimed) {
                // When paused or suspended the chain stops here, until resume or resumeUpdates
                // posts it again.
                if (state.get() == STATE_RUNNING && !suspended.get()) {
                    handler?.postDelayed(this, frameDelay)
                }
            } else { // 没拿到锁，停止播放
                // Another thread owns the widget now, so this looper quits and run() returns.
                state.set(STATE_STOPPED)
                handler?.looper?.quitSafely()
            }
        }
    }

    /**
     * The finally block removes this animator from the registry whether the loop ended normally,
     * was interrupted or threw.
     */
    override fun run() {
        try {
            // 初始化动图
            loadWidgetGif()
            // 启动looper
            runLooper()
        } catch (_: InterruptedException) {
            // 允许中断中止工作，finally中从注册表移除自己
        } finally {
            manager.remove(this)
        }
    }

    /**
     * 运行Looper播放动画
     */
    private fun runLooper() {
        if (!hasWidget()) return
        // Looper.prepare throws if the thread already has a Looper, so run must execute on a
        // thread without one.
        Looper.prepare()
        // 获取当前Looper
        val looper = Looper.myLooper() ?: return
        // 传入当前Looper
        handler = Handler(looper)
        // stop() may have run before the handler existed; honour it instead of starting playback.
        if (state.get() == STATE_STOPPED) return
        // 启动第一帧
        handler?.post(frameRunnable)
        // This is set after the post, but the task runs only once Looper.loop starts, so the first
        // tick already sees RUNNING.
        state.set(STATE_RUNNING)
        // 启动Looper，这里会阻塞，直到Looper退出
        Looper.loop()
    }

    companion object {
        // 小部件尚未初始化
        const val STATE_INIT = 0

        // 小部件正在执行
        const val STATE_RUNNING = 1

        // 小部件已暂停
        const val STATE_PAUSED = 2

        // 小部件已停止
        const val STATE_STOPPED = 3
    }
}
