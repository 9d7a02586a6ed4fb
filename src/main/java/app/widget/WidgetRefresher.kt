/*
 * Refreshes every widget record of type 5 on a background task when its host starts, at most once
 * a minute, and answers action 0 by calling back only when no such records exist. Each record is
 * updated on its own thread. The lifecycle hooks other than onStart do nothing.
 */
package app.widget

import android.content.Context
import android.os.BaseBundle
import app.entity.GifWidgetEntity
import app.util.Logger
import app.widget.gif.GifWidgetUpdater
import app.widget3.WidgetRecordRepository
import async.SimpleAsync

class WidgetRefresher(val context: Context) : WidgetHandler, WidgetLifecycle {
    /**
     * Starts at 0, so the first call always proceeds.
     */
    private var lastRefreshTime: Long = 0

    fun refreshIfDue() {
        val currentTime = System.currentTimeMillis()
        // Refresh at most once a minute
        if (currentTime - lastRefreshTime < 60000) return
        // The task, not this method, advances lastRefreshTime, so calls made before it finishes
        // can start further tasks.
        SimpleAsync(context, WidgetRefreshTask(this, currentTime)).start()
    }

    private class WidgetRefreshTask(
        private val refresher: WidgetRefresher,
        private val currentTime: Long
    ) : () -> Unit {
        override fun invoke() {
            val gifWidgets = WidgetRecordRepository().listRecordsByTypes(mutableListOf(5))
            val updateContext = refresher.context.applicationContext
            // The timestamp advances only when records exist, so with none the next start queries
            // again instead of waiting a minute.
            if (!gifWidgets.isEmpty()) {
                refresher.lastRefreshTime = currentTime
            }
            for (widget in gifWidgets) {
                // The updater gets the application context rather than the context this refresher
                // was built with.
                Thread(GifWidgetUpdater(updateContext, widget)).start()
            }
        }
    }

    override fun onAttach(context: Context) {}

    override fun onCreate() {}

    override fun onResume() {}

    override fun onPause() {}

    override fun onStop() {}

    override fun onDestroy() {}

    override fun onStart() {
        // Every start triggers a refresh, limited by the one-minute check in refreshIfDue.
        refreshIfDue()
    }

    override fun handleAction(bundle: BaseBundle, onSuccess: () -> Unit) {
        // getInt returns 0 for a missing key, so a bundle without "extra_action" also takes the
        // action 0 path; any other value is ignored.
        val action = bundle.getInt("extra_action")
        if (action == 0) {
            // Pairs the type-5 record loader with EmptyWidgetsCallback and logs any exception the
            // load raises.
            SimpleAsync(context, WidgetListLoader)
                .postResultSafely(EmptyWidgetsCallback(onSuccess)::onWidgetsLoaded)
                .setErrorHandler { exception: Exception ->
                    Logger.error(this.javaClass, exception.message, exception)
                }
        }
    }

    private object WidgetListLoader : () -> List<GifWidgetEntity>? {
        override fun invoke(): List<GifWidgetEntity>? {
            return WidgetRecordRepository().listRecordsByTypes(mutableListOf(5))
        }
    }

    private class EmptyWidgetsCallback(private val callback: () -> Unit) {
        fun onWidgetsLoaded(widgets: List<GifWidgetEntity>) {
            // A non-empty list produces no call at all.
            if (widgets.isEmpty()) {
                callback()
            }
        }
    }
}
