/*
 * Checks tap actions end to end under Robolectric, with the main looper paused and run by hand.
 * Each flow creates an image widget through the shadow AppWidgetManager and WidgetStore and opens
 * its configure activity. It then walks the action type dialog and the SelectorActivity picker,
 * feeds the picker's result back and confirms. Finally it clicks the widget's views to capture the
 * intent for ActionDispatchActivity and runs that intent. Other tests build ActionDispatchActivity
 * straight from createActionIntent to check media key broadcasts, the hold-to-confirm dialog,
 * dialogs that survive recreation and failure messages. Before each test the Preferences cache is
 * emptied and the database is initialized.
 */
package me.sysavan.widgetx.action

import android.Manifest
import android.app.AlertDialog
import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import app.entity.ImageWidgetEntity
import app.entity.WidgetAction
import app.entity.WidgetImage
import app.prefs.Preferences
import app.prefs.putString2
import app.util.createActionIntent
import app.util.parseAction
import app.widget.config.MediaControlItems
import app.widget3.WidgetStore
import me.sysavan.base.common.CommonDialogFragment
import me.sysavan.widgetx.R
import me.sysavan.widgetx.data.db.WidgetXDatabase
import me.sysavan.widgetx.net.ServerTesting.findText
import me.sysavan.widgetx.net.ServerTesting.installApp
import me.sysavan.widgetx.net.ServerTesting.offMain
import me.sysavan.widgetx.net.ServerTesting.tap
import me.sysavan.widgetx.net.ServerTesting.waitFor
import me.sysavan.widgetx.ui.ActionDispatchActivity
import me.sysavan.widgetx.ui.common.CommonActivity
import me.sysavan.widgetx.ui.common.SelectorActivity
import me.sysavan.widgetx.ui.common.fragments.ActionTypeSelectDialog
import me.sysavan.widgetx.ui.common.fragments.DefaultMusicPackageFragment
import me.sysavan.widgetx.ui.common.fragments.DoubleCheckDialog
import me.sysavan.widgetx.widget.image.ImageWidget
import me.sysavan.widgetx.widget.image.ImageWidgetConfigureActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/**
 * Tap actions: picked in a widget's configure screen through the action picker, stored with the
 * widget, and run by ActionDispatchActivity when the widget is tapped.
 */
@RunWith(RobolectricTestRunner::class)
class TapActionTest {
    /**
     * A getter, so every use fetches the application context from ApplicationProvider again.
     */
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * The shadow Application records every activity started and every broadcast sent by the code
     * under test, and the assertions read them from here.
     */
    private val app get() = shadowOf(context as Application)

    /**
     * Runs every task queued on the paused main looper, so posted clicks, dialogs and fragment
     * transactions have happened before the next assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Before
    fun setUp() {
        // Emptied so a value put by an earlier test, such as the default_music_package entry,
        // cannot change what a later dispatch does.
        Preferences.cache.clear()
        // Runs before any WidgetStore call in the helpers below.
        WidgetXDatabase.initialize(context)
    }

    /** An image widget on the home screen, opened in its configure screen. */
    private fun configureImageWidget(): Pair<Int, ActivityController<ImageWidgetConfigureActivity>> {
        // The returned id keys both the stored widget entity and the views that confirmAndTap
        // later clicks.
        val widgetId = shadowOf(AppWidgetManager.getInstance(context)).createWidget(ImageWidget::class.java, R.layout.layout_single_image)
        val png = File(context.cacheDir, "a.png")
        // Writes an 8x8 PNG, so the stored image path points at a real file.
        png.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        offMain { WidgetStore().saveImageWidget(null, WidgetImage(path = png.path, originPath = png.path, md5 = "m"), ImageWidgetEntity(appWidgetId = widgetId)) }
        // Reads the saved widget back to hand it to the configure screen. The !! fails the test at
        // once if the save stored nothing.
        val entity = offMain { WidgetStore().getImageWidgetWithImage(widgetId) }!!
        val configure = Robolectric.buildActivity(ImageWidgetConfigureActivity::class.java,
            Intent(context, ImageWidgetConfigureActivity::class.java).putExtra("widget", entity)).setup()
        // Returns the controller rather than the activity, so a test can recreate the screen.
        return widgetId to configure
    }

    /** "Add event", the action type, then the picker (SelectorActivity) whose result comes back. */
    private fun pickAction(configure: ImageWidgetConfigureActivity, type: String, inPicker: (SelectorActivity) -> Unit) {
        configure.findViewById<View>(R.id.btn_event).performClick()
        idle()
        val types = ShadowDialog.getLatestDialog() as AlertDialog
        // Selects the list row whose adapter item equals the type label. first() throws if no row
        // has that label, which fails the test.
        shadowOf(types).clickOnItem((0 until types.listView.count).first { types.listView.adapter.getItem(it) == type })
        idle()
        // Robolectric records the picker's start but does not run it, so the picker is built from
        // the captured intent.
        val forResult = shadowOf(configure).nextStartedActivityForResult
        val picker = Robolectric.buildActivity(SelectorActivity::class.java, forResult.intent).setup().get()
        inPicker(picker)
        // the confirmation dialog of the picker
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // The positive button must finish the picker; otherwise there is no result to forward.
        assertTrue(picker.isFinishing)
        // Sends the picker's result code and intent to the configure screen, using the intent it
        // was started with so the request code matches.
        shadowOf(configure).receiveResult(forResult.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        idle()
    }

    /** Confirms the configure screen, then taps the widget: ActionDispatchActivity runs what it got. */
    private fun confirmAndTap(widgetId: Int, configure: ImageWidgetConfigureActivity): WidgetAction {
        configure.findViewById<View>(R.id.btn_confirm).performClick()
        // The save runs off the main thread, so the helper waits until the screen finishes instead
        // of asserting at once.
        waitFor("widget saved") { configure.isFinishing }
        // The action is stored as a string and parsed back here. Either !! fails the test if the
        // widget or its action is missing.
        val stored = offMain { WidgetStore().getImageWidgetWithImage(widgetId) }!!.action.parseAction()!!
        val manager = shadowOf(AppWidgetManager.getInstance(context))
        // the home screen gets the new views a moment later; taps before that run the old ones
        var dispatch: Intent? = null
        // Every attempt clears the record of started activities, so only this click's intent is
        // seen. The loop ends when that intent carries an action of the stored type.
        waitFor("widget views with the action") {
            app.clearNextStartedActivities()
            // The ?. chain yields no click while the manager holds no views for the widget yet,
            // and the next attempt tries again.
            manager.getViewFor(widgetId)?.findViewById<View>(R.id.iv)?.performClick()
            idle()
            dispatch = app.nextStartedActivity
            dispatch?.getParcelableExtra<WidgetAction>(ActionDispatchActivity.ACTION_KEY)?.type == stored.type
        }
        // A tap must go through ActionDispatchActivity rather than open its target directly.
        assertEquals(ActionDispatchActivity::class.java.name, dispatch!!.component?.className)
        Robolectric.buildActivity(ActionDispatchActivity::class.java, dispatch).setup()
        idle()
        return stored
    }

    @Test
    fun openAppChosenInThePickerIsStoredAndATapLaunchesTheApp() {
        // Registers a package whose label the picker then lists.
        installApp("org.example.notes", "Notes")
        val (widgetId, configure) = configureImageWidget().let { it.first to it.second.get() }
        pickAction(configure, context.getString(R.string.launch_app)) { picker ->
            waitFor("app list") { findText(picker.window.decorView, "Notes") != null }
            tap(findText(picker.window.decorView, "Notes")!!)
            idle()
        }
        // The configure screen shows the chosen action in words before anything is saved.
        assertEquals("Launch Notes", configure.findViewById<TextView>(R.id.tv_event).text.toString())

        val stored = confirmAndTap(widgetId, configure)
        assertEquals(1, stored.type)
        assertEquals("org.example.notes", stored.data)
        // After the dispatcher has run, the next started activity is the installed app's
        // component.
        assertEquals(ComponentName("org.example.notes", "org.example.notes.Main"), app.nextStartedActivity.component)
    }

    @Test
    fun openUrlTypedInThePickerIsStoredAndATapOpensItOverHttp() {
        val (widgetId, configure) = configureImageWidget().let { it.first to it.second.get() }
        pickAction(configure, context.getString(R.string.open_link)) { picker ->
            // no link saved yet: the picker opens its editor at once
            waitFor("link editor") { picker.findViewById<EditText>(R.id.d) != null }
            // The typed text has no scheme.
            picker.findViewById<EditText>(R.id.d).setText("example.org/news")
            picker.findViewById<View>(R.id.a).performClick()
            idle()
        }

        val stored = confirmAndTap(widgetId, configure)
        assertEquals(2, stored.type)
        assertEquals("example.org/news", stored.data)
        val opened = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(Uri.parse("http://example.org/news"), opened.data)
    }

    /**
     * Runs the dispatcher on the intent createActionIntent builds, without any widget, and then
     * idles so posted work is done.
     */
    private fun dispatch(action: WidgetAction): ActivityController<ActionDispatchActivity> =
        Robolectric.buildActivity(ActionDispatchActivity::class.java, action.createActionIntent(context)).setup().also { idle() }

    @Test
    fun mediaKeyGoesToTheChosenPlayerAndWithoutOneThePlayerChooserOpens() {
        // The control item of type 23. The assertions below expect it to send KEYCODE_MEDIA_NEXT.
        val nextSong = MediaControlItems.createControlItems(context).first { it.type == 23 }

        // No player is stored yet, because setUp emptied the cache. The screen therefore shows a
        // toast, opens the chooser fragment and stays open.
        val noPlayer = dispatch(nextSong).get()
        assertEquals(context.getString(R.string.need_to_choose_a_player), ShadowToast.getTextOfLatestToast())
        assertTrue(noPlayer.supportFragmentManager.fragments.any { it is DefaultMusicPackageFragment })
        assertFalse(noPlayer.isFinishing)

        installApp("org.example.player", "Player")
        "default_music_package".putString2("org.example.player")
        // With a player stored, the same dispatch finishes at once.
        assertTrue(dispatch(nextSong).get().isFinishing)
        // broadcastIntents holds every broadcast the test has sent so far. Filtering by action
        // keeps only the media key intents.
        val keys = app.broadcastIntents.filter { it.action == Intent.ACTION_MEDIA_BUTTON }
        // a press: key down and key up, both to the chosen player only
        assertEquals(2, keys.size)
        keys.forEach {
            assertEquals("org.example.player", it.`package`)
            assertEquals(KeyEvent.KEYCODE_MEDIA_NEXT, it.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)!!.keyCode)
        }
    }

    @Test
    fun holdingToConfirmRunsTheActionWithoutCancellingIt() {
        // doubleCheck = 1 makes the dispatcher ask before it runs the action.
        val nextSong = MediaControlItems.createControlItems(context).first { it.type == 23 }.apply { doubleCheck = 1 }
        val screen = dispatch(nextSong).get()
        val check = screen.supportFragmentManager.fragments.filterIsInstance<DoubleCheckDialog>().single()
        // Only ACTION_DOWN is sent and no ACTION_UP, so the button stays held. idleFor then moves
        // the looper clock 4 seconds so that timed callbacks run.
        check.dialog!!.findViewById<View>(R.id.b).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        // without a player the action opens the player chooser, which the screen keeps
        assertTrue(screen.supportFragmentManager.fragments.any { it is DefaultMusicPackageFragment })
        assertFalse(screen.isFinishing)
    }

    @Test
    fun aRotatedScreenKeepsNoDialogThatLostItsContent() {
        val configure = configureImageWidget().second
        configure.get().findViewById<View>(R.id.btn_event).performClick()
        idle()
        // recreate destroys and rebuilds the activity. The type dialog opened before must not come
        // back without its content.
        configure.recreate()
        idle()
        assertTrue(configure.get().supportFragmentManager.fragments.none { it is ActionTypeSelectDialog })

        // a call without the phone permission: the screen asks for it once
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).apply { requestedPermissions = requestedPermissions!!.filter { it != Manifest.permission.CALL_PHONE }.toTypedArray() }
        val call = dispatch(WidgetAction(type = 6, data = "10086"))
        call.recreate()
        idle()
        // After recreation exactly one dialog fragment is present, which means the restored dialog
        // is not joined by a second one.
        assertEquals(1, call.get().supportFragmentManager.fragments.count { it is CommonDialogFragment })
    }

    @Test
    fun targetAppsThatAreNotInstalledGiveTheAppsOwnMessage() {
        // a QQ chat without QQ: the start fails and the app says so
        app.checkActivities(true)
        assertTrue(dispatch(WidgetAction(type = 3, data = "12345")).get().isFinishing)
        assertEquals(context.getString(R.string.action_error_message), ShadowToast.getTextOfLatestToast())

        // a quick app without its engine: the app's own page about it
        dispatch(WidgetAction(type = 10007, data = "scheme://x"))
        // The action of type 10007 leads to CommonActivity, which the test builds in order to find
        // the error text.
        val page = app.nextStartedActivity
        assertEquals(CommonActivity::class.java.name, page.component?.className)
        val screen = Robolectric.buildActivity(CommonActivity::class.java, page).setup().get()
        assertTrue(findText(screen.window.decorView, context.getString(R.string.quickly_error)) != null)
    }
}
