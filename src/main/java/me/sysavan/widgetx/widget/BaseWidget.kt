/*
 * Base provider for home screen widgets that routes every update into one account-wide refresh. A
 * package-qualified refresh action collects every widget id of the concrete subclass and reruns
 * onUpdate, which posts the refresh to the main thread, while deleting widgets sends an explicit
 * broadcast to WidgetUpdateReceiver.
 */
package me.sysavan.widgetx.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import app.util.qualifyWithPackage
import app.util.withPackagePrefix
import app.account.AccountManager
import me.sysavan.widgetx.receiver.WidgetUpdateReceiver

abstract class BaseWidget : AppWidgetProvider() {
    override fun onDeleted(
        context: Context,
        appWidgetIds: IntArray
    ) {
        super.onDeleted(context, appWidgetIds)
        // 通知 widget 已更新
        val intent = Intent(withPackagePrefix("widget_updated", context))
        // The explicit target class means only WidgetUpdateReceiver receives this broadcast.
        intent.setClass(context, WidgetUpdateReceiver::class.java)
        context.sendBroadcast(intent)
    }

    override fun onReceive(
        context: Context,
        intent: Intent
    ) {
        super.onReceive(context, intent)
        if (intent.action == qualifyWithPackage("refresh_widget", context)) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            // The runtime subclass is used, so each widget type refreshes only its own instances.
            val appWidgetIds = appWidgetManager.getAppWidgetIds(
                ComponentName(
                    context,
                    this::class.java
                )
            )
            this.onUpdate(context, appWidgetManager, appWidgetIds)
        }
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // The given ids are not passed on; refreshWidgets receives only the context.
        Handler(Looper.getMainLooper()).post {
            AccountManager.instance.refreshWidgets(context)
        }
    }
}
