/*
 * Keeps one GifWidgetAnimator per widget id and forwards lifecycle events to all of them through
 * TaskRegistry. handleAction submits a new animator on its own thread when extra_action is 1, and
 * otherwise cancels that id and calls success once none remain. init must run before any submit,
 * because appContext is lateinit and is passed to each animator. The mapping is crossed: onResume
 * calls stopAll, which resumes updates, and onPause calls startAll, which suspends them.
 */
package app.widget

import android.content.Context
import android.os.BaseBundle
import android.os.Handler
import android.os.Looper
import android.util.SparseArray
import androidx.core.util.forEach
import app.util.debug
import app.widget.gif.GifWidgetAnimator
import java.util.concurrent.ConcurrentHashMap

object WidgetDispatcher : WidgetHandler, WidgetLifecycle {

    private val controller = TaskRegistry()

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Set by init to the application context. Reading it before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var appContext: Context

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    override fun onCreate() {
        debug(this, "onCreate")
    }

    override fun onAttach(context: Context) {
        // Attaching stops every animator and interrupts every claimed thread, leaving the registry
        // empty.
        controller.cancelAll()
        debug(this, "onDestroy")
    }

    override fun onDestroy() {
        // ignore
    }

    override fun onStart() {
        controller.resumeAll()
    }

    override fun onResume() {
        controller.stopAll()
    }

    override fun onPause() {
        controller.startAll()
    }

    override fun onStop() {
        debug(this, "onScreenOff")
        controller.pauseAll()
    }

    override fun handleAction(data: BaseBundle, success: () -> Unit) {
        val widgetId = data.getInt("extra_widget_id", 0)
        val action = data.getInt("extra_action", 1)
        if (action == 1) {
            controller.submit(GifWidgetAnimator(appContext, controller, widgetId, mainHandler))
        } else {
            controller.cancel(widgetId)
            if (controller.isEmpty()) success.invoke()
        }
    }

    /**
     * Holds animators by widget id in a SparseArray and, separately, the thread that claimed each
     * id in a ConcurrentHashMap. Only claim adds threads, and only cancelAll clears them.
     */
    class TaskRegistry {

        private val runnables: SparseArray<GifWidgetAnimator> = SparseArray()

        private val threads: ConcurrentHashMap<Int, Thread> = ConcurrentHashMap()

        fun cancelAll() {
            runnables.forEach { _, value ->
                value.stop()
            }

            threads.forEach { (_, value) ->
                value.interrupt()
            }

            runnables.clear()

            threads.clear()
        }

        fun startAll() {
            runnables.forEach { _, value ->
                value.suspendUpdates()
            }
        }

        fun stopAll() {
            runnables.forEach { _, value ->
                value.resumeUpdates()
            }
        }

        fun pauseAll() {
            runnables.forEach { _, value ->
                value.pause()
            }
        }

        fun resumeAll() {
            runnables.forEach { _, value ->
                value.resume()
            }
        }

        fun cancel(widgetId: Int) {
            runnables[widgetId]?.stop()
            runnables.remove(widgetId)
        }

        /**
         * The registry counts as empty only when no animator remains, whatever is still in
         * threads.
         */
        fun isEmpty(): Boolean = runnables.size() == 0

        fun submit(runnable: GifWidgetAnimator) {

            // Any existing animator for the same id is stopped before the new one takes its slot,
            // so at most one stays registered per id.
            runnables[runnable.appWidgetId]?.stop()

            runnables.put(runnable.appWidgetId, runnable)

            Thread(runnable).start()
        }

        fun remove(runnable: GifWidgetAnimator) {
            runnable.stop()
            runnables.remove(runnable.appWidgetId)
        }

        /**
         * Returns true if thread already holds widgetId or nobody does, and false while a
         * different live thread holds it. A dead holder is interrupted and replaced. Example: T1
         * has finished and T2 asks, so T2 is stored and true is returned.
         */
        fun claim(widgetId: Int, thread: Thread): Boolean {
            val current = threads[widgetId]

            return when {
                current == thread -> true
                current == null -> {
                    threads[widgetId] = thread
                    true
                }

                current.isAlive -> false
                else -> {
                    current.interrupt()
                    threads[widgetId] = thread
                    true
                }
            }
        }
    }
}
