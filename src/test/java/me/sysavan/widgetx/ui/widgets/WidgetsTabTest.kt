/*
 * Tests the widgets tab: placing widgets, listing and opening them, adjusting their padding, and
 * what happens when the home screen removes one. Widgets are placed by binding an id to a provider
 * in the shadow AppWidgetManager and saving its row through the stores, and then MainActivity is
 * started to reach WidgetFragment. Because Robolectric gives a RecyclerView no size, rows()
 * measures and lays it out before reading its children. Removals are sent as APPWIDGET_DELETED
 * broadcasts, and notification buttons are run by starting the service held in their
 * PendingIntent. drain lets queued work finish before each check.
 */
package me.sysavan.widgetx.ui.widgets

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.util.SparseArray
import android.view.View
import android.widget.TextView
import androidx.work.testing.WorkManagerTestInitHelper
import app.entity.ElementWidgetEntity
import app.entity.ImageWidgetEntity
import app.entity.MultiBlockWidgetEntity
import app.entity.TextElement
import app.entity.WidgetAction
import app.entity.WidgetImage
import app.prefs.getBoolean
import app.prefs.putBoolean2
import app.widget3.WidgetRepository2
import app.widget3.WidgetStore
import app.widget3.WidgetWithActionsStore
import me.sysavan.widgetx.MainActivity
import me.sysavan.widgetx.R
import me.sysavan.widgetx.data.db.WidgetXDatabase
import me.sysavan.widgetx.service.service.DeleteActionService
import me.sysavan.widgetx.ui.MainFragment
import me.sysavan.widgetx.ui.common.CommonActivity
import me.sysavan.widgetx.ui.common.DialogActivity
import me.sysavan.widgetx.ui.common.fragments.AdjustWidgetFragment
import me.sysavan.widgetx.ui.common.fragments.AdjustWidgetModeFragment
import me.sysavan.widgetx.widget.WidgetTesting.app
import me.sysavan.widgetx.widget.WidgetTesting.drain
import me.sysavan.widgetx.widget.WidgetTesting.manager
import me.sysavan.widgetx.widget.WidgetTesting.offMain
import me.sysavan.widgetx.widget.WidgetTesting.png
import me.sysavan.widgetx.widget.element.ElementWidget
import me.sysavan.widgetx.widget.image.ImageWidget
import me.sysavan.widgetx.widget.image.ImageWidgetConfigureActivity
import me.sysavan.widgetx.widget.multiblock.MultiBlockConfigureActivity
import me.sysavan.widgetx.widget.multiblock.MultiBlockWidget
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class WidgetsTabTest {
    @Before
    fun setUp() {
        // past the welcome pages
        putBoolean2("welcome_activity", false)
        // Without an executor argument, the test WorkManager runs work on the calling thread.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        // Without this, bindAppWidgetIdIfAllowed refuses and the ids never reach a provider.
        shadowOf(manager).setAllowedToBindAppWidgets(true)
    }

    /**
     * Each widget gets two 60 × 60 PNG files, and its name serves as the md5 so every image is
     * distinct.
     */
    private fun image(name: String) = WidgetImage(path = png(name, 60, 60).path, originPath = png("o-$name", 60, 60).path, md5 = name)

    /** An image widget placed on the home screen and saved by its configure screen. */
    private fun placeImageWidget(id: Int, modified: Long) {
        // The id is bound to the provider before the row is saved, and modifyTime sets the
        // widget's place in the list.
        manager.bindAppWidgetIdIfAllowed(id, ComponentName(app, ImageWidget::class.java))
        offMain { WidgetStore().saveImageWidget(null, image("i$id.png"), ImageWidgetEntity(appWidgetId = id, temp = 0, modifyTime = modified)) }
    }

    /** A multi-block widget with an action on two of its tiles. */
    private fun placeMultiBlockWidget(id: Int, modified: Long) {
        manager.bindAppWidgetIdIfAllowed(id, ComponentName(app, MultiBlockWidget::class.java))
        // Keys 0 and 5 fall inside the 2 × 3 = 6 tiles of the widget saved below.
        val actions = SparseArray<WidgetAction>().apply {
            put(0, WidgetAction(type = 2, data = "https://example.org/a", description = "a"))
            put(5, WidgetAction(type = 2, data = "https://example.org/b", description = "b"))
        }
        offMain {
            WidgetWithActionsStore().saveMultiBlockWidget(actions, image("m$id.png"),
                MultiBlockWidgetEntity(appWidgetId = id, row = 2, col = 3, temp = 0, modifyTime = modified), id)
        }
    }

    private fun openTab(): Pair<ActivityController<MainActivity>, WidgetFragment> {
        // drain lets the tab finish loading its list before the fragments are looked up.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        drain()
        val main = controller.get().supportFragmentManager.fragments.filterIsInstance<MainFragment>().single()
        // The cast fails the test if no child fragment has this tag.
        return controller to main.childFragmentManager.findFragmentByTag("WidgetFragment") as WidgetFragment
    }

    private fun rows(tab: WidgetFragment): List<View> {
        val list = tab.binding.recyclerView
        // Exact 720 × 1280 specs give the list room to bind all of its rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 720, 1280)
        // the empty state is a row too, without a name
        return (0 until list.childCount).map(list::getChildAt).filter { it.findViewById<View>(R.id.tv_name) != null }
    }

    private fun name(row: View) = row.findViewById<TextView>(R.id.tv_name)?.text?.toString()

    @Test
    fun theTabListsPlacedWidgetsOpensTheirConfigureScreenAndDropsOneRemovedFromTheHost() {
        placeImageWidget(31, 1000)
        placeMultiBlockWidget(32, 2000)
        val (controller, tab) = openTab()
        val rows = rows(tab)
        assertEquals(2, rows.size)
        // last modified first
        assertTrue(name(rows[1])!!.endsWith("31"))

        // A row click starts that widget type's configure screen and passes the entity under
        // "widget".
        rows[0].performClick()
        val multiBlock = shadowOf(app).nextStartedActivity
        assertEquals(MultiBlockConfigureActivity::class.java.name, multiBlock.component!!.className)
        assertEquals(32, multiBlock.getParcelableExtra<MultiBlockWidgetEntity>("widget")!!.appWidgetId)
        rows[1].performClick()
        val image = shadowOf(app).nextStartedActivity
        assertEquals(ImageWidgetConfigureActivity::class.java.name, image.component!!.className)
        assertEquals(31, image.getParcelableExtra<ImageWidgetEntity>("widget")!!.appWidgetId)

        // the launcher removes the multi-block widget: its row and its tiles' actions go
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
            .setComponent(ComponentName(app, MultiBlockWidget::class.java))
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 32))
        // drain lets MultiBlockWidget's receiver finish deleting before the checks.
        drain()
        assertNull(offMain { WidgetWithActionsStore().getMultiBlockWidget(32) })
        // Every action stored for tiles 0 and 5 must be gone as well.
        assertEquals(emptyMap<Int, WidgetAction>(), offMain { WidgetXDatabase.useDatabase { WidgetWithActionsStore().loadActions(it, 32) } })
        // The tab reloads on resume, and only then does the removed row leave the list.
        controller.pause().resume()
        drain()
        assertEquals(app.getString(R.string.image_widget) + " 31", name(rows(tab).single()))
    }

    @Test
    fun adjustModeChangesTheStoredPaddingAndTheDrawnWidget() {
        placeImageWidget(41, 1000)
        val (_, tab) = openTab()
        // The menu action sets adjust_mode and opens a CommonActivity that must host
        // AdjustWidgetModeFragment.
        tab.binding.toolbar.menu.performIdentifierAction(R.id.menu_adjust, 0)
        drain()
        assertTrue(getBoolean("adjust_mode", false))
        val modeScreen = Robolectric.buildActivity(CommonActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        modeScreen.get().supportFragmentManager.fragments.filterIsInstance<AdjustWidgetModeFragment>().single()

        // in adjust mode a tap on the widget opens the adjust sheet
        val widget = shadowOf(manager).getViewFor(41)
        widget.findViewById<View>(R.id.iv).performClick()
        val adjust = shadowOf(app).nextStartedActivity
        assertEquals(DialogActivity::class.java.name, adjust.component!!.className)
        val dialog = Robolectric.buildActivity(DialogActivity::class.java, adjust).setup().get()
        drain()
        val sheet = dialog.supportFragmentManager.fragments.filterIsInstance<AdjustWidgetFragment>().single()
        // Three increases on the left and one decrease on the top give paddingStart 3 and
        // paddingTop −1, so a decrease from zero stores a negative value.
        repeat(3) { sheet.binding.layoutLeft.ibIncrease.performClick() }
        sheet.binding.layoutTop.ibReduce.performClick()
        drain()

        val stored = offMain { WidgetStore().getImageWidget(41) }!!
        assertEquals(3, stored.paddingStart)
        assertEquals(-1, stored.paddingTop)
        // The widget is redrawn straight away, and its layout's left padding matches the stored
        // value.
        val layout = shadowOf(manager).getViewFor(41).findViewById<View>(R.id.layout)
        assertEquals(3, layout.paddingLeft)

        // Confirming ends adjust mode and closes the sheet's activity.
        sheet.binding.btnConfirm.performClick()
        drain()
        assertFalse(getBoolean("adjust_mode", true))
        assertTrue(dialog.isFinishing)
        // back on the adjust mode screen, it closes as the mode is over
        modeScreen.pause().stop().restart().start()
        drain()
        assertTrue(modeScreen.get().isFinishing)
    }

    @Test
    fun anElementWidgetRemovedFromTheHostWaitsInTheTrashUntilItsNotificationSettlesIt() {
        manager.bindAppWidgetIdIfAllowed(51, ComponentName(app, ElementWidget::class.java))
        // The row id differs from appWidgetId 51, and the notification is posted under the row id.
        val rowId = offMain { WidgetRepository2().saveWidgetWithElements(null, listOf(TextElement(text = "Hi")), ElementWidgetEntity(appWidgetId = 51, temp = 0)) }
        val (controller, tab) = openTab()
        assertEquals(1, rows(tab).size)
        val notice = removeFromHost(51, rowId)
        controller.pause().resume()
        drain()
        // A widget removed from the host moves to the trash, so it leaves the tab after reload.
        assertEquals(0, rows(tab).size)

        tab.binding.toolbar.menu.performIdentifierAction(R.id.menu_trash, 0)
        val trashHost = Robolectric.buildActivity(CommonActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        drain()
        // rows() works here as well, because TrashFragment's binding also has a recyclerView.
        val trash = trashHost.supportFragmentManager.fragments.filterIsInstance<TrashFragment>().single()
        assertEquals(1, rows(trash).size)

        // the notification's "Don't delete" takes it back out of the trash, its "Delete" removes it with its elements
        assertEquals(listOf(app.getString(R.string.delete), app.getString(R.string.dont_delete)), notice.actions.map { it.title.toString() })
        settle(notice.actions[1].actionIntent, rowId) { WidgetRepository2().findWidgetById(rowId)!!.deleted == 0 }
        assertEquals(0, offMain { WidgetRepository2().findWidgetById(rowId) }!!.deleted)
        // The trash does not reload by itself, so the test reloads it explicitly.
        trashHost.supportFragmentManager.fragments.filterIsInstance<TrashFragment>().single().loadWidgets()
        drain()
        assertEquals(0, rows(trash).size)
        // A second removal posts a new notification, and its Delete button removes the row
        // together with its text elements.
        settle(removeFromHost(51, rowId).actions[0].actionIntent, rowId) { WidgetRepository2().findWidgetById(rowId) == null }
        assertNull(offMain { WidgetRepository2().findWidgetById(rowId) })
        assertEquals(emptyList<Any>(), offMain { WidgetXDatabase.useDatabase { it.textElementDao().getTextElementsByWidgetId(rowId) } })
    }

    /** The launcher removes the element widget; the app posts its notification under the row id. */
    private fun removeFromHost(appWidgetId: Int, rowId: Long): Notification {
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
            .setComponent(ComponentName(app, ElementWidget::class.java))
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId))
        drain()
        // The notification id is the row id cast to Int.
        val notice = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(rowId.toInt())
        // The message is formatted with the appWidgetId, not the row id.
        assertEquals(app.getString(R.string.deleted_widget_message, appWidgetId), shadowOf(notice).contentText)
        return notice
    }

    /** What a tap on the deletion notification's button runs; the service works on its own thread. */
    private fun settle(pendingIntent: PendingIntent, rowId: Long, done: () -> Boolean) {
        // Robolectric does not start the service when a PendingIntent is sent, so the service is
        // built from the intent saved in it and started once.
        Robolectric.buildService(DeleteActionService::class.java, shadowOf(pendingIntent).savedIntent).create().startCommand(0, 1)
        val until = System.currentTimeMillis() + 10_000
        // The service works on its own thread, so the check is polled every 20 ms for at most 10
        // s; the caller's own assertions catch a timeout.
        while (!offMain(done) && System.currentTimeMillis() < until) Thread.sleep(20)
        // Whichever button ran, the notification must have been cancelled.
        assertNull(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(rowId.toInt()))
    }

    @Test
    fun onColorOsTheTabShowsItsNoticeAboveTheWidgetsUntilEitherButtonIsTapped() {
        // Sets Build.BRAND for this test, which makes the tab put a notice row above the widgets.
        ShadowBuild.setBrand("OPPO")
        placeImageWidget(61, 1000)
        // Each pass opens a fresh tab and expects the notice to be its first child again, or the
        // button lookup would return null.
        for (button in listOf(R.id.btn_left, R.id.btn_right)) {
            val (_, tab) = openTab()
            // The first layout creates child 0, the notice, before its button is clicked.
            rows(tab)
            val list = tab.binding.recyclerView
            list.getChildAt(0).findViewById<View>(button).performClick()
            // A second layout applies the notice's removal before the checks.
            rows(tab)
            assertTrue((0 until list.childCount).none { list.getChildAt(it).findViewById<View>(R.id.tv_message) != null })
            // The widget row remains after the notice is gone.
            assertEquals(1, rows(tab).size)
        }
    }
}
