/*
 * Copies the now-playing track of the user's chosen music app into preferences and album-art
 * storage when that app posts a notification, then tells the rest of this app with a broadcast.
 * The notification is only a trigger. The track details are read from the app's active media
 * sessions through MediaSessionManager. For each matching session, the title, album, artist, art
 * and play state are overwritten together.
 */
package me.sysavan.widgetx.service

import android.content.ComponentName
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.media.MediaMetadata
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Build
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import app.prefs.getString
import app.prefs.putInt2
import app.prefs.putString2
import app.util.FileStore
import app.util.withPackagePrefix

class WidgetNotificationListener : NotificationListenerService() {
    /**
     * Created on first use, so the system service is looked up only once a relevant notification
     * arrives.
     */
    private val sessionManagerLazy = lazy { getSystemService(MEDIA_SESSION_SERVICE) as MediaSessionManager }
    private val mediaSessionManager: MediaSessionManager
        get() = sessionManagerLazy.value

    private var lastNotificationTime = 0L

    override fun onNotificationPosted(notification: StatusBarNotification?) {
        super.onNotificationPosted(notification)
        // Nothing is tracked until a default music package has been saved; a null preference ends
        // the method here.
        val defaultMusicPackage = getString("default_music_package", null) ?: return

        if (notification?.packageName != defaultMusicPackage) {
            return
        }

        lastNotificationTime = System.currentTimeMillis()
        // This service's own component is passed to authorize reading the sessions; sessions
        // belonging to other apps are filtered out below.
        mediaSessionManager.getActiveSessions(ComponentName(this, WidgetNotificationListener::class.java))
            .forEach {
                // 避免回调到其它播放器
                if (it.packageName != defaultMusicPackage) {
                    return@forEach
                }

                // Sessions without metadata are skipped, which leaves the stored values untouched;
                // a missing title, album or artist is stored as null.
                val metadata = it.metadata ?: return@forEach
                val title = metadata.getString(MediaMetadata.METADATA_KEY_TITLE)
                val album = metadata.getString(MediaMetadata.METADATA_KEY_ALBUM)
                val artist = metadata.getString(MediaMetadata.METADATA_KEY_ARTIST)
                putString2("music_name", title)
                putString2("music_album", album)
                putString2("music_artist", artist)

                notification?.notification?.run {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // A large icon yields a bitmap only when it loads as a BitmapDrawable; any
                        // other drawable, or no icon at all, clears the stored art.
                        val drawable = getLargeIcon()?.loadDrawable(this@WidgetNotificationListener)
                        if (drawable is BitmapDrawable) {
                            FileStore.saveMusicArt(this@WidgetNotificationListener, drawable.bitmap)
                        } else {
                            FileStore.saveMusicArt(this@WidgetNotificationListener, null)
                        }
                    } else {
                        FileStore.saveMusicArt(this@WidgetNotificationListener, largeIcon)
                    }
                }

                // A missing playback state is recorded as STATE_NONE (0).
                val playState = it.playbackState?.state ?: PlaybackState.STATE_NONE
                putInt2("music_state", playState)
                // setPackage limits delivery to this app's own receivers.
                sendBroadcast(Intent(withPackagePrefix("MUSIC_CHANGED", this))
                    .apply { setPackage(packageName) })
            }
    }

    override fun onNotificationRemoved(notification: StatusBarNotification?) {
        super.onNotificationRemoved(notification)
    }
}
