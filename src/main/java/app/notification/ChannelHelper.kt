/*
 * Supplies the id of a single low-importance notification channel, creating the channel on the
 * first request on Android O and later. The outer getters and the nested object's second name all
 * end in DaemonNotificationChannel.getChannelId.
 */
package app.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import me.sysavan.widgetx.R

/**
 * The app's one notification channel. Each getter creates it when needed (Android O and later)
 * and returns its id.
 */
object ChannelHelper {
    fun getChannelId(context: Context): String = DaemonNotificationChannel.getChannelId(context)

    fun channelId(context: Context): String = getChannelId(context)

    fun ensureChannel(context: Context): String = getChannelId(context)

    object DaemonNotificationChannel {
        private const val CHANNEL_ID = "daemon"

        fun getChannelId(context: Context): String {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val manager =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // Once the channel exists, later calls skip creation and only return the id, so
                // calling this before every notification is harmless.
                if (manager.getNotificationChannel(CHANNEL_ID) == null) {
                    manager.createNotificationChannel(
                        NotificationChannel(
                            CHANNEL_ID,
                            context.getString(R.string.daemon),
                            NotificationManager.IMPORTANCE_LOW
                        )
                    )
                }
            }
            // Below O the id is returned without any channel, and NotificationCompat builders
            // there ignore it.
            return CHANNEL_ID
        }

        fun channelId(context: Context): String = getChannelId(context)
    }
}
