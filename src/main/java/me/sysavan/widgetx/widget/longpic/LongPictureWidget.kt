/*
 * Home screen widget provider whose list is filled through a remote adapter backed by
 * LongPictureService. On update, it rebuilds each widget's views and binds the list to the service
 * for that widget id. On deletion, it schedules an async removal of each widget's stored entity
 * and ignores the outcome. updateWidget lives in the companion, so it can be called without a
 * provider instance.
 */
package me.sysavan.widgetx.widget.longpic

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.RemoteViews
import async.SimpleAsync
import me.sysavan.widgetx.R
import me.sysavan.widgetx.service.remote.LongPictureService
import me.sysavan.widgetx.widget.BaseWidget

open class LongPictureWidget : BaseWidget() {
    override fun onDisabled(context: Context) = Unit

    override fun onEnabled(context: Context) = Unit

    /**
     * Deleted ids are handled one by one, and each starts its own deletion.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        for (id in appWidgetIds) {
            // Each deleted id deletes its stored entity, and IgnoreResultConsumer drops the result.
            SimpleAsync(context, LongPictureItemLoader(id))
                .postResult(IgnoreResultConsumer)
        }
        super.onDeleted(context, appWidgetIds)
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        for (id in appWidgetIds) {
            updateWidget(context, appWidgetManager, id)
        }
    }

    companion object {
        const val TAG = "LongPictureWidget"

        /**
         * Rebuilds one widget's views from widget_long_picture and points its list at
         * LongPictureService, keyed by the widget id.
         */
        fun updateWidget(
            context: Context, appWidgetManager: AppWidgetManager,
            appWidgetId: Int
        ) {
            val remoteViews =
                RemoteViews(context.packageName, R.layout.widget_long_picture)
            val remoteIntent = Intent(context, LongPictureService::class.java)
            remoteIntent.putExtra("extra_widget_id", appWidgetId)
            // A unique data URI keeps the adapter intents of different widgets apart.
            remoteIntent.data = Uri.parse(remoteIntent.toUri(Intent.URI_INTENT_SCHEME))
            remoteViews.setRemoteAdapter(R.id.list, remoteIntent)
            // The views are pushed first, and then the list data is marked stale, so the service's
            // factory reloads its items.
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews)
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.list)
        }
    }
}
