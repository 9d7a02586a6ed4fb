/*
 * Checks whether this app is among the enabled notification listeners, and builds the intent that
 * opens the grant screen.
 */
package app.notification

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat

/**
 * Notification-listener access, which service/WidgetNotificationListener needs to read the media
 * sessions.
 */
object NotificationAccess {
    /**
     * The check matches by package name, so any listener service in this package counts.
     */
    fun isEnabled(context: Context): Boolean =
        NotificationManagerCompat.getEnabledListenerPackages(context).contains(context.packageName)

    /** Opens the system list where the user grants notification access. */
    fun settingsIntent(): Intent = Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
}
