/*
 * Tests the path from a chosen player's media notification to stored track details and a redrawn
 * song-name widget, and the media tap actions. ListenerOnlySessions replaces the session manager's
 * shadow and lets only enabled notification listeners list sessions. The tests grant or revoke
 * that access through the secure setting, add playing sessions to the shadow, and hand
 * notifications to WidgetNotificationListener. DrawnTexts, registered as a shadow, records the
 * texts that get drawn. setUp clears those texts before each test.
 */
package me.sysavan.widgetx.music

import android.app.Application
import android.app.Notification
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Process
import android.provider.Settings
import android.service.notification.StatusBarNotification
import android.view.KeyEvent
import androidx.core.app.NotificationManagerCompat
import androidx.fragment.app.DialogFragment
import androidx.test.core.app.ApplicationProvider
import app.prefs.getInt
import app.prefs.getString
import app.prefs.putBoolean2
import app.prefs.putString2
import app.util.createActionIntent
import app.widget.config.MediaControlItems
import me.sysavan.widgetx.net.ServerTesting
import me.sysavan.widgetx.net.DrawnTexts
import me.sysavan.widgetx.net.ServerTesting.context
import me.sysavan.widgetx.net.ServerTesting.settle
import me.sysavan.widgetx.service.WidgetNotificationListener
import me.sysavan.widgetx.ui.ActionDispatchActivity
import me.sysavan.widgetx.ui.common.DialogActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaSessionManager

/** The platform's rule, which Robolectric leaves out: only an enabled notification listener may list the media sessions. */
@Implements(MediaSessionManager::class)
class ListenerOnlySessions : ShadowMediaSessionManager() {
    @Implementation
    public override fun getActiveSessions(notificationListener: ComponentName?): List<MediaController> {
        val context = ApplicationProvider.getApplicationContext<Context>()
        if (notificationListener == null ||
            notificationListener.packageName !in NotificationManagerCompat.getEnabledListenerPackages(context)) {
            throw SecurityException("Missing permission to control media.")
        }
        return super.getActiveSessions(notificationListener)
    }
}

/** Music info from the chosen player's media notifications, and the media tap actions. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ListenerOnlySessions::class, DrawnTexts::class])
class MusicInfoTest {
    /**
     * The same package is used as the chooser's entry and as the owner of the sessions and
     * notifications.
     */
    private val player = "org.example.player"
    private val app get() = context as Application
    /**
     * Built from the app's own package name, and looked for among the broadcasts the app has sent.
     */
    private val musicChanged get() = "${context.packageName}.MUSIC_CHANGED"

    @Before
    fun setUp() {
        ServerTesting.server()
        DrawnTexts.texts.clear()
    }

    private fun setNotificationAccess(granted: Boolean) {
        // Granting writes the flattened component of WidgetNotificationListener, and an empty
        // string revokes access for every package.
        Settings.Secure.putString(context.contentResolver, "enabled_notification_listeners",
            if (granted) ComponentName(context, WidgetNotificationListener::class.java).flattenToString() else "")
    }

    /** An active media session of the package, playing the title. */
    private fun session(pkg: String, title: String): MediaController {
        // Each call creates a new session, and its controller is added to the shadow, so sessions
        // from earlier calls in a test stay listed.
        val controller = MediaController(context, MediaSession(context, pkg).sessionToken)
        shadowOf(controller).setPackageName(pkg)
        shadowOf(controller).setMetadata(MediaMetadata.Builder()
            .putString(MediaMetadata.METADATA_KEY_TITLE, title)
            .putString(MediaMetadata.METADATA_KEY_ARTIST, "Quartet")
            .putString(MediaMetadata.METADATA_KEY_ALBUM, "Live")
            .build())
        // Sets the state to playing at position 0 and speed 1, which the first test expects to
        // find stored.
        shadowOf(controller).setPlaybackState(PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1f).build())
        // The controller is added to the shadow of the system's MediaSessionManager, so
        // getActiveSessions returns it when access is granted.
        Shadow.extract<ListenerOnlySessions>(context.getSystemService(MediaSessionManager::class.java)).addController(controller)
        return controller
    }

    /** The listener service as the system runs it, told of a notification the package posted. */
    private fun post(pkg: String) {
        // Builds and creates a fresh service for each post, and calls onNotificationPosted on it
        // directly.
        val listener = Robolectric.buildService(WidgetNotificationListener::class.java).create().get()
        listener.onNotificationPosted(StatusBarNotification(pkg, pkg, 1, null, 10001, 0,
            Notification.Builder(context, "music").setContentTitle("Playing").build(),
            Process.myUserHandle(), null, System.currentTimeMillis()))
        // Lets the listener's background work and main-thread updates finish before the test reads
        // preferences or drawn texts.
        settle()
    }

    @Test
    fun chosenPlayersMediaNotificationStoresTheTrackAndRedrawsTheSongNameWidget() {
        // the player chooser lists the apps with a media-button receiver
        shadowOf(context.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_MEDIA_BUTTON), ResolveInfo().apply {
            activityInfo = ActivityInfo().apply {
                packageName = player
                name = "$player.MediaButtonReceiver"
                applicationInfo = ApplicationInfo().apply { packageName = player }
            }
            nonLocalizedLabel = "Example Player"
        })
        // The TAG_NAME extra selects which dialog DialogActivity shows, here the chooser for
        // default_music_package.
        val chooser = Robolectric.buildActivity(DialogActivity::class.java,
            Intent(context, DialogActivity::class.java).putExtra(DialogActivity.TAG_NAME, "default_music_package")).setup().get()
        val dialog = chooser.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().single().dialog as androidx.appcompat.app.AlertDialog
        // Row 0 is the only registered player. Choosing it stores the player's package and
        // finishes the activity.
        dialog.listView.performItemClick(dialog.listView.getChildAt(0), 0, 0)
        settle()
        assertEquals(player, getString("default_music_package", null))
        assertTrue(chooser.isFinishing)

        setNotificationAccess(true)
        // A widget showing the song-name text is set up first, and DrawnTexts is cleared
        // afterwards, so only drawing caused by the notification is counted.
        ServerTesting.elementWidgetShowing(71, "{mscname}", "mscname")
        DrawnTexts.texts.clear()
        session(player, "Blue in Green")
        post(player)

        assertEquals("Blue in Green", getString("music_name", null))
        assertEquals("Quartet", getString("music_artist", null))
        assertEquals("Live", getString("music_album", null))
        assertEquals(PlaybackState.STATE_PLAYING, getInt("music_state", -1))
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == musicChanged })
        // Exactly one drawing is recorded: the title, which takes the place of the song-name text.
        assertEquals(listOf("Blue in Green"), DrawnTexts.texts)
    }

    @Test
    fun notificationsAreIgnoredWithoutAChosenPlayerAndFromOtherPackages() {
        setNotificationAccess(true)
        session(player, "Blue in Green")
        // This first post comes before any player is chosen, and the post after the choice comes
        // from another package. Neither may store a track or broadcast.
        post(player)
        "default_music_package".putString2(player)
        session("org.example.other", "So What")
        post("org.example.other")

        assertNull(getString("music_name", null))
        assertTrue(shadowOf(app).broadcastIntents.none { it.action == musicChanged })
    }

    @Test
    fun transportControlsWithoutNotificationAccessFallBackToTheMediaButton() {
        "default_music_package".putString2(player)
        "music_transport_controls_enable".putBoolean2(true)
        "need_notification_listener".putBoolean2(true)
        session(player, "Blue in Green")
        // Takes the control item whose type is 23. Its key is asserted below to be
        // KEYCODE_MEDIA_NEXT.
        val next = MediaControlItems.createControlItems(context).first { it.type == 23 }
        // Starts ActionDispatchActivity with the item's action intent, the same intent a widget
        // tap would send, and settles before returning it.
        fun tap() = Robolectric.buildActivity(ActionDispatchActivity::class.java, next.createActionIntent(context)).setup().get().also { settle() }

        // with access the player's session takes the key
        setNotificationAccess(true)
        // With access, dispatch finishes without broadcasting a media-button intent, so the key
        // did not go out as a media-button press.
        assertTrue(tap().isFinishing)
        assertTrue(shadowOf(app).broadcastIntents.none { it.action == Intent.ACTION_MEDIA_BUTTON })

        // without it, the app asks for access and sends the key as a media-button press
        setNotificationAccess(false)
        val dispatch = tap()
        assertTrue(dispatch.isFinishing)
        // Without access, dispatch opens DialogActivity with the notification_permission dialog.
        assertEquals("notification_permission", shadowOf(app).nextStartedActivity.getStringExtra(DialogActivity.TAG_NAME))
        val keys = shadowOf(app).broadcastIntents.filter { it.action == Intent.ACTION_MEDIA_BUTTON }
        // a press: key down and key up (one intent object, sent twice)
        assertEquals(2, keys.size)
        keys.forEach {
            // Each broadcast targets the chosen player's package, so no other media app receives
            // the key.
            assertEquals(player, it.`package`)
            assertEquals(KeyEvent.KEYCODE_MEDIA_NEXT, it.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)!!.keyCode)
        }
    }
}
