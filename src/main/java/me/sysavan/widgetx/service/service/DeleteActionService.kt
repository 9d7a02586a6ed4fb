/*
 * Handles the buttons of a widget-deletion notification. The companion builds PendingIntents that
 * carry an action and a widget id, and onHandleIntent dismisses that widget's notification, then
 * either deletes the widget or cancels its deletion through WidgetDeleter. The service enters the
 * foreground in onCreate so that it can be started through getForegroundService.
 */
package me.sysavan.widgetx.service.service

import android.app.IntentService
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import me.sysavan.widgetx.R
import me.sysavan.widgetx.data.widget.WidgetDeleter
import app.notification.ChannelHelper as NotificationChannels
import app.util.withPackagePrefix

/**
 * 删除Widget时弹出的通知的服务
 */
class DeleteActionService : IntentService("DeleteActionService") {
    /**
     * A service started with startForegroundService must call startForeground promptly, or the
     * system stops it.
     */
    override fun onCreate() {
        super.onCreate()
        val notification = NotificationCompat.Builder(
            this, NotificationChannels.getChannelId(this)
        )
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentText(getString(R.string.delete_action_service_notification_message))
            .build()
        startForeground(NOTIFICATION_ID, notification)
    }

    override fun onHandleIntent(intent: Intent?) {
        // An intent without extras is dropped, and no notification is cancelled.
        val bundle = intent?.extras ?: return
        // getLong returns 0 when the extra is absent.
        val widgetId = bundle.getLong(I_DELETE_WIDGET_ID)
        val notificationManager = NotificationManagerCompat.from(this)
        // The notification id is the widget id narrowed to Int, so id 4294967297 cancels
        // notification 1.
        notificationManager.cancel(widgetId.toInt())

        // An intent that matches neither action only cancels the notification.
        if (intent.action == withPackagePrefix(ACTION_DELETE, this)) {
            WidgetDeleter().delete(widgetId)
        } else if (intent.action == withPackagePrefix(ACTION_DONT_DELETE, this)) {
            WidgetDeleter().cancelDelete(widgetId)
        }
    }

    companion object {
        private const val I_DELETE_WIDGET_ID = "extra_widget_id"
        const val NOTIFICATION_ID = 362869
        const val ACTION_DELETE = "DELETE_ACTION"
        const val ACTION_DONT_DELETE = "DONT_DELETE_ACTION"

        fun createDeleteActionIntent(context: Context, widgetId: Long): PendingIntent {
            // The time-based data URI makes each intent distinct under Intent equality. Because of
            // this, with request code 0 and FLAG_UPDATE_CURRENT, a new PendingIntent does not
            // overwrite the widget id of an earlier one; two made in the same millisecond would
            // still collide.
            val intent = Intent(
                "${context.packageName}.$ACTION_DELETE",
                Uri.parse("random://" + System.currentTimeMillis()),
                context,
                DeleteActionService::class.java
            )
            intent.putExtra(I_DELETE_WIDGET_ID, widgetId)
            // On Android O and later the service must be started in the foreground, which onCreate
            // then satisfies.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                PendingIntent.getForegroundService(
                    context,
                    0,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
            } else {
                PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            }
        }

        fun createDontDeleteActionIntent(context: Context, widgetId: Long): PendingIntent {
            // Differs from createDeleteActionIntent only in its action.
            val intent = Intent(
                "${context.packageName}.$ACTION_DONT_DELETE",
                Uri.parse("random://" + System.currentTimeMillis()),
                context,
                DeleteActionService::class.java
            )
            intent.putExtra(I_DELETE_WIDGET_ID, widgetId)

            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                PendingIntent.getForegroundService(
                    context,
                    0,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
            } else {
                PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            }
        }
    }
}
