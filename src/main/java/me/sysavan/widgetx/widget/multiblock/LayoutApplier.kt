/*
 * Applies a loaded multi-block entity to one widget on screen. The entity's column count picks the
 * layout, and the grid is bound to MultiBlockService for this widget id. Taps on grid items go
 * through a pending intent template to ActionDispatchActivity.
 */
package me.sysavan.widgetx.widget.multiblock

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.RemoteViews
import app.entity.MultiBlockWidgetEntity
import app.util.PendingIntentHelper
import me.sysavan.widgetx.R
import me.sysavan.widgetx.service.remote.MultiBlockService
import me.sysavan.widgetx.ui.ActionDispatchActivity

class LayoutApplier(
    private val context: Context,
    private val appWidgetManager: AppWidgetManager,
    private val widgetId: Int
) : (MultiBlockWidgetEntity) -> Unit {
    override fun invoke(p1: MultiBlockWidgetEntity) {
        applyLayout(p1)
    }

    fun applyLayout(item: MultiBlockWidgetEntity) {
        // For example, a col of 10 gets the same layout as a col of 4.
        val remoteViews = RemoteViews(
            context.packageName, MultiBlockWidget.layoutForColumns(
                item.col
            )
        )
        val remoteIntent = Intent(context, MultiBlockService::class.java)
        remoteIntent.putExtra("extra_widget_id", widgetId)
        // A unique data URI keeps the adapter intents of different widgets apart.
        remoteIntent.data = Uri.parse(remoteIntent.toUri(Intent.URI_INTENT_SCHEME))
        remoteViews.setRemoteAdapter(R.id.gv, remoteIntent)
        val action = Intent(context, ActionDispatchActivity::class.java)
        // With request code 0 and an intent with no extras, every widget shares one template, and
        // each item's fill-in intent adds its own details.
        remoteViews.setPendingIntentTemplate(
            R.id.gv, PendingIntentHelper.getActivityCompat(
                context, 0, action,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
        )
        appWidgetManager.updateAppWidget(widgetId, remoteViews)
        // Marks the grid data stale after the new views are pushed, so the service's factory
        // reloads its items.
        appWidgetManager.notifyAppWidgetViewDataChanged(widgetId, R.id.gv)
    }
}
