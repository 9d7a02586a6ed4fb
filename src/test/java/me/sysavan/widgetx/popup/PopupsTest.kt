/*
 * Robolectric tests that follow a popup, a stored list of app packages, through its screens. The
 * popup is made from an image widget's action picker, edited with taps and drags in
 * PopupEditActivity, listed in MainActivity's Popups tab and opened from the widget's tap via
 * ActionDispatchActivity into SimplePopupActivity. These tests use no stub server; setUp prepares
 * the database, a test WorkManager and the first-run flags. Database access goes through offMain,
 * and waitFor drives the main looper until asynchronous loads and saves show. The drag helper
 * sends touch events, so the lists' own drag handling does the reordering.
 */
package me.sysavan.widgetx.popup

import android.app.AlertDialog
import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.content.DialogInterface
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import app.entity.ImageWidgetEntity
import app.entity.WidgetAction
import app.entity.WidgetImage
import app.prefs.Preferences
import app.prefs.putBoolean2
import app.util.parseAction
import app.widget3.PopupDao
import app.widget3.WidgetStore
import com.google.gson.Gson
import me.sysavan.widgetx.MainActivity
import me.sysavan.widgetx.R
import me.sysavan.widgetx.data.db.WidgetXDatabase
import me.sysavan.widgetx.net.ServerTesting.findText
import me.sysavan.widgetx.net.ServerTesting.installApp
import me.sysavan.widgetx.net.ServerTesting.offMain
import me.sysavan.widgetx.net.ServerTesting.tap
import me.sysavan.widgetx.net.ServerTesting.waitFor
import me.sysavan.widgetx.ui.ActionDispatchActivity
import me.sysavan.widgetx.ui.common.SelectorActivity
import me.sysavan.widgetx.ui.popups.PopupEditActivity
import me.sysavan.widgetx.ui.popups.SimplePopupActivity
import me.sysavan.widgetx.view.IconGridView
import me.sysavan.widgetx.widget.image.ImageWidget
import me.sysavan.widgetx.widget.image.ImageWidgetConfigureActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/** Popups: made from a widget's action picker, edited in the Popups tab, opened by the widget's tap. */
@RunWith(RobolectricTestRunner::class)
class PopupsTest {
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    /**
     * Runs only what is already due on the paused main looper; unlike waitFor, it does not wait
     * for background threads.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Before
    fun setUp() {
        // Cleared here just as ServerTesting.server() does, since this class does not call
        // server().
        Preferences.cache.clear()
        // The database is set up before any DAO or store call below.
        WidgetXDatabase.initialize(context)
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        "welcome_activity".putBoolean2(false)
        "policy_dialog".putBoolean2(false)
    }

    /** The row of a RecyclerView that holds the view. */
    private fun rowOf(view: View): View {
        // Climbs until the parent is the RecyclerView; a view outside any RecyclerView ends in a
        // failed cast at the root.
        var v = view
        while (v.parent !is RecyclerView) v = v.parent as View
        return v
    }

    /**
     * Unlike texts, this returns the first TextView in depth-first order whether it is shown or
     * not, so a row's label is read even if other text views follow it.
     */
    private fun findLabel(v: View): String? = if (v is TextView) v.text.toString() else if (v is ViewGroup) (0 until v.childCount).firstNotNullOfOrNull { findLabel(v.getChildAt(it)) } else null

    /** A long press on one row and a drag onto another, as a finger does it. */
    private fun drag(list: RecyclerView, from: View, to: View) {
        // Events are timed from t0. The finger goes down, the looper clock advances by the
        // long-press timeout plus 100 ms, ten moves follow at 16 ms steps from t0+616 to t0+760,
        // and the finger lifts at t0+800.
        val t0 = SystemClock.uptimeMillis()
        fun ev(action: Int, x: Float, y: Float, t: Long) = MotionEvent.obtain(t0, t, action, x, y, 0).also { list.dispatchTouchEvent(it) }
        // Starts at the dragged row's centre; left and top are relative to the RecyclerView, which
        // is where the events are dispatched.
        val fx = from.left + from.width / 2f; val fy = from.top + from.height / 2f
        // past the target's near edge: ItemTouchHelper swaps once the dragged row crosses it
        val tx = to.left + 2f; val ty = to.top + to.height / 2f
        ev(MotionEvent.ACTION_DOWN, fx, fy, t0)
        // idleFor advances the paused looper's clock, which fires the long-press callback that
        // starts the drag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100L))
        for (i in 1..10) {
            // Ten equal steps, e.g. halfway at i = 5. Each step is followed by idle, so the helper
            // can move the row before the next event.
            ev(MotionEvent.ACTION_MOVE, fx + (tx - fx) * i / 10, fy + (ty - fy) * i / 10, t0 + 600 + i * 16)
            idle()
        }
        ev(MotionEvent.ACTION_UP, tx, ty, t0 + 800)
        idle()
    }

    @Test
    fun popupMadeFromAWidgetIsEditedListedAndOpenedByATap() {
        installApp("org.example.notes", "Notes")
        installApp("org.example.maps", "Maps")
        // createWidget gives a bound id for ImageWidget with its layout inflated; getViewFor reads
        // those views later.
        val widgetId = shadowOf(AppWidgetManager.getInstance(context)).createWidget(ImageWidget::class.java, R.layout.layout_single_image)
        val png = File(context.cacheDir, "a.png")
        // An 8×8 bitmap written as a PNG; the saved image's path and origin path both point to it.
        png.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        offMain { WidgetStore().saveImageWidget(null, WidgetImage(path = png.path, originPath = png.path, md5 = "m"), ImageWidgetEntity(appWidgetId = widgetId)) }
        // Read back so the configure screen receives the entity as it is stored.
        val entity = offMain { WidgetStore().getImageWidgetWithImage(widgetId) }!!

        // the widget's event: "Popups", then the add item of the popup picker
        val configure = Robolectric.buildActivity(ImageWidgetConfigureActivity::class.java,
            Intent(context, ImageWidgetConfigureActivity::class.java).putExtra("widget", entity)).setup().get()
        configure.findViewById<View>(R.id.btn_event).performClick()
        idle()
        val typeDialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The item is picked by its label, the popups string, so the order of the list does not
        // matter.
        shadowOf(typeDialog).clickOnItem((0 until typeDialog.listView.count).first { typeDialog.listView.adapter.getItem(it) == context.getString(R.string.popups) })
        idle()
        // The picker is started for a result. The test builds it from that intent and later hands
        // its result back with receiveResult, since Robolectric does not deliver results between
        // activities itself.
        val forResult = shadowOf(configure).nextStartedActivityForResult
        val selector = Robolectric.buildActivity(SelectorActivity::class.java, forResult.intent).setup().get()
        // The add item appears only after the picker's list loads, so the test waits for it before
        // clicking.
        waitFor("add item") { selector.findViewById<View>(R.id.layout_add) != null }
        selector.findViewById<View>(R.id.layout_add).performClick()
        waitFor("popup made") { selector.isFinishing }
        // The selector's result code and intent go back to the configure screen, as if it had
        // finished normally.
        shadowOf(configure).receiveResult(forResult.intent, shadowOf(selector).resultCode, shadowOf(selector).resultIntent)
        idle()
        configure.findViewById<View>(R.id.btn_confirm).performClick()
        waitFor("widget saved") { configure.isFinishing }
        // The saved action's data is the new popup's id as text; parseAction and each !! fail the
        // test if the widget has no action.
        val popupId = offMain { WidgetStore().getImageWidgetWithImage(widgetId) }!!.action.parseAction()!!.data!!.toLong()

        // the Popups tab is shown now and lists it; a tap opens the editor
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        val bottom = main.findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.bottom_navigation)
        // The Popups item must be visible once a popup exists.
        assertEquals(true, bottom.menu.findItem(R.id.menu_item_popup).isVisible)
        bottom.selectedItemId = R.id.menu_item_popup
        waitFor("popup listed") { main.findViewById<View>(R.id.app_icons_view) != null }
        tap(main.findViewById(R.id.app_icons_view))
        val editIntent = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(PopupEditActivity::class.java.name, editIntent.component?.className)

        // two apps picked, then the second dragged before the first; leaving saves
        val edit = Robolectric.buildActivity(PopupEditActivity::class.java, editIntent).setup()
        // An item count above 0 shows that the installed apps have loaded.
        waitFor("apps") { edit.get().findViewById<RecyclerView>(R.id.rv_unselected_app).adapter?.itemCount ?: 0 > 0 }
        for (label in listOf("Notes", "Maps")) {
            idle()
            // Each tap moves one app from the unselected list to the selected one; idle between
            // taps lets the lists redraw before the next search by label.
            tap(findText(edit.get().findViewById(R.id.rv_unselected_app), label)!!)
            idle()
        }
        // a long press on Maps and a drag onto Notes swaps them
        val selected = edit.get().findViewById<RecyclerView>(R.id.rv_selected_app)
        val notes = rowOf(findText(selected, "Notes")!!)
        val maps = rowOf(findText(selected, "Maps")!!)
        drag(selected, maps, notes)
        // Child order is layout order, which after the swap is Maps, then Notes.
        assertEquals(listOf("Maps", "Notes"), (0 until selected.childCount).map { findLabel(selected.getChildAt(it)) })
        // Back, pause and stop take the editor through the lifecycle steps that write the popup.
        edit.get().onBackPressed()
        edit.pause().stop()
        waitFor("saved") { offMain { PopupDao().getPopupById(popupId) }!!.packages(Gson()).isNotEmpty() }
        // The stored packages follow the order on screen.
        assertEquals(listOf("org.example.maps", "org.example.notes"), offMain { PopupDao().getPopupById(popupId) }!!.packages(Gson()))
        // the tab's list follows the saved popup
        waitFor("list updated") { main.findViewById<IconGridView>(R.id.app_icons_view).selectPackages == listOf("org.example.maps", "org.example.notes") }

        // a tap on the widget opens the popup with both apps; a tap on one starts it
        val app = shadowOf(context as Application)
        // (the home screen gets the widget's new views a moment after the confirm)
        var dispatch: Intent? = null
        // The whole tap is retried, since earlier views may not carry the action yet. Each try
        // clears recorded starts, clicks the image and accepts only an intent whose WidgetAction
        // type is 11.
        waitFor("widget views with the action") {
            app.clearNextStartedActivities()
            shadowOf(AppWidgetManager.getInstance(context)).getViewFor(widgetId)?.findViewById<View>(R.id.iv)?.performClick()
            idle()
            dispatch = app.nextStartedActivity
            dispatch?.getParcelableExtra<WidgetAction>(ActionDispatchActivity.ACTION_KEY)?.type == 11
        }
        // Building ActionDispatchActivity with that intent makes it start the popup screen, read
        // next as the latest started activity.
        Robolectric.buildActivity(ActionDispatchActivity::class.java, dispatch).setup()
        val popupIntent = app.nextStartedActivity
        assertEquals(SimplePopupActivity::class.java.name, popupIntent.component?.className)
        // the popup opens in place, without a transition
        assertTrue(popupIntent.flags and Intent.FLAG_ACTIVITY_NO_ANIMATION != 0)
        val popup = Robolectric.buildActivity(SimplePopupActivity::class.java, popupIntent).setup().get()
        waitFor("popup apps") { popup.findViewById<RecyclerView>(R.id.rv_popup).childCount == 2 }
        // The popup shows the apps in the order set in the editor.
        assertEquals(listOf("Maps", "Notes"), (0 until 2).map { findLabel(popup.findViewById<RecyclerView>(R.id.rv_popup).getChildAt(it)) })
        tap(findText(popup.findViewById(R.id.rv_popup), "Maps")!!)
        // A tap on a row starts the app of that package.
        assertEquals("org.example.maps", app.nextStartedActivity.component?.packageName)
    }

    @Test
    fun dragsInTheEditorAndThePopupLeaveAStoredAppThatIsGoneInItsPlace() {
        installApp("org.example.notes", "Notes")
        installApp("org.example.maps", "Maps")
        // the popup's first app is no longer installed: it is not shown, but stays stored
        val popup = offMain { PopupDao().addDefaultPopup().also { it.actions = Gson().toJson(listOf("org.gone", "org.example.notes", "org.example.maps")); PopupDao().updatePopup(it) } }
        // Reads the stored list fresh from the database on each call.
        fun saved() = offMain { PopupDao().getPopupById(popup.id!!) }!!.packages(Gson())

        val edit = Robolectric.buildActivity(PopupEditActivity::class.java,
            Intent(context, PopupEditActivity::class.java).putExtra(PopupEditActivity.POPUP_ID, popup.id)).setup()
        val selected = edit.get().findViewById<RecyclerView>(R.id.rv_selected_app)
        waitFor("selected apps") { selected.childCount == 2 }
        // Dragging Maps onto Notes swaps the two shown apps. The stored list keeps org.gone first:
        // [gone, notes, maps] becomes [gone, maps, notes].
        drag(selected, rowOf(findText(selected, "Maps")!!), rowOf(findText(selected, "Notes")!!))
        edit.get().onBackPressed()
        edit.pause().stop()
        // Waits until the stored list differs from the one the test wrote, then checks the exact
        // order.
        waitFor("editor saved") { saved() != listOf("org.gone", "org.example.notes", "org.example.maps") }
        assertEquals(listOf("org.gone", "org.example.maps", "org.example.notes"), saved())

        // in the popup, Notes moved back before Maps, as its drag helper reports a move (a held
        // row there scrolls the small list on every frame, which a paused looper never finishes)
        val shown = Robolectric.buildActivity(SimplePopupActivity::class.java,
            Intent(context, SimplePopupActivity::class.java).putExtra(SimplePopupActivity.POPUP_ID_EXTRA, popup.id)).setup()
        val apps = shown.get().findViewById<RecyclerView>(R.id.rv_popup)
        waitFor("popup apps") { apps.childCount == 2 }
        assertEquals("Notes", findLabel(apps.findViewHolderForAdapterPosition(1)!!.itemView))
        // Moves the row at position 1 (Notes) to position 0 through the popup's own callback.
        shown.get().PopupTouchCallback().onMove(apps, apps.findViewHolderForAdapterPosition(1)!!, apps.findViewHolderForAdapterPosition(0)!!)
        // Pausing the popup saves it: [gone, maps, notes] becomes [gone, notes, maps], with
        // org.gone still at the front.
        shown.pause()
        waitFor("popup saved") { saved() != listOf("org.gone", "org.example.maps", "org.example.notes") }
        assertEquals(listOf("org.gone", "org.example.notes", "org.example.maps"), saved())
    }

    @Test
    fun deletingInTheEditorRemovesThePopupAndItsActionThenOpensNothing() {
        val popup = offMain { PopupDao().addDefaultPopup() }
        val edit = Robolectric.buildActivity(PopupEditActivity::class.java,
            Intent(context, PopupEditActivity::class.java).putExtra(PopupEditActivity.POPUP_ID, popup.id!!)).setup()
        // An adapter on the unselected list shows the editor has loaded before delete is pressed.
        waitFor("editor") { edit.get().findViewById<RecyclerView>(R.id.rv_unselected_app).adapter != null }
        edit.get().findViewById<View>(R.id.btn_delete).performClick()
        idle()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(edit.get().isFinishing)
        edit.pause().stop()
        // getPopupById returns null once the row is gone.
        waitFor("deleted") { offMain { PopupDao().getPopupById(popup.id!!) } == null }

        val opened = Robolectric.buildActivity(SimplePopupActivity::class.java,
            Intent(context, SimplePopupActivity::class.java).putExtra(SimplePopupActivity.POPUP_ID_EXTRA, popup.id!!)).setup().get()
        // Given a deleted popup's id, the popup screen finishes.
        waitFor("popup closes") { opened.isFinishing }
    }
}
