/*
 * Drives the main screen's Resource tab under Robolectric, from the picture library and its
 * picture pages to the typeface downloads and a picture saved from the in-app browser. Each test
 * seeds files, database rows or the shared stub server, then opens MainActivity on a pager page.
 * Each activity or service that a tap asks for is built by hand from the intent the shadow
 * recorded, so tests follow taps step by step. Database work runs through offMain, and UI states
 * are polled with waitFor because the app loads them on other threads. setUp resets the preference
 * cache, the database, the test WorkManager and DownloadService's static download list before
 * every test.
 */
package me.sysavan.widgetx.resource

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import androidx.viewpager2.widget.ViewPager2
import androidx.work.testing.WorkManagerTestInitHelper
import app.entity.ElementWidgetEntity
import app.entity.ImageWidgetEntity
import app.entity.TextElement
import app.entity.WidgetImage
import app.prefs.Preferences
import app.prefs.putBoolean2
import app.prefs.putString2
import app.widget3.ImageRepository
import app.widget3.WidgetRepository2
import app.widget3.WidgetStore
import me.sysavan.widgetx.MainActivity
import me.sysavan.widgetx.R
import me.sysavan.widgetx.data.db.WidgetXDatabase
import me.sysavan.widgetx.net.ServerTesting.findText
import me.sysavan.widgetx.net.ServerTesting.offMain
import me.sysavan.widgetx.net.ServerTesting.tap
import me.sysavan.widgetx.net.ServerTesting.texts
import me.sysavan.widgetx.net.ServerTesting.waitFor
import me.sysavan.widgetx.service.foreground.DownloadService
import me.sysavan.widgetx.ui.common.CommonActivity
import me.sysavan.widgetx.ui.common.photoview.OriginImageViewActivity
import me.sysavan.widgetx.ui.resource.ImageViewActivity
import me.sysavan.widgetx.ui.resource.ImageViewFragment
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.server.StubServer
import java.io.File

/** The Resource tab of the main screen: the picture library and the typefaces with their downloads. */
@RunWith(RobolectricTestRunner::class)
class ResourceTabTest {
    /**
     * A getter rather than a stored value, so each access returns the application context of the
     * test that is running.
     */
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * The shadow of the Application, which records services and activities started outside any
     * activity, as runDownload and the browser test read them.
     */
    private val app get() = shadowOf(context as Application)

    /**
     * Runs every task queued on the main looper, so that view changes posted by taps or page
     * switches have happened before the next check.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The list of the page shown in the tab's pager. */
    private fun shownList(v: View): RecyclerView? {
        // More than one view may hold a list with this id, so isShown picks the one on screen; a
        // search by id alone could return a list on a page that is not shown.
        if (v is RecyclerView && v.isShown && v.id == R.id.recycler_view) return v
        // Depth-first over the children; the first subtree that yields a shown list ends the
        // search.
        if (v is ViewGroup) for (i in 0 until v.childCount) shownList(v.getChildAt(i))?.let { return it }
        // Null while no shown list exists yet, which lets the waitFor conditions keep polling
        // through safe calls.
        return null
    }

    @Before
    fun setUp() {
        // Emptied before the writes below, so that values cached by an earlier test in the same
        // process do not mix with this test's values.
        Preferences.cache.clear()
        WidgetXDatabase.initialize(context)
        // Replaces WorkManager with the test helper's instance, so work the app enqueues does not
        // need a real scheduler.
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        "welcome_activity".putBoolean2(false)
        "policy_dialog".putBoolean2(false)
        "tab_selected".putString2("ResourceFragment")
        // A static field that outlives each test; resetting it lets the failed-download test's
        // null check reflect only its own run.
        DownloadService.downloadingFiles = null
    }

    /** A picture in the origin folder, named by its md5 as the app stores them. */
    private fun picture(md5: String, color: Int, size: Int = 8): File {
        // The file is named by the md5 argument as given, not by a digest of its bytes, so the
        // tests can use readable names that their rows repeat as md5; mkdirs creates the origin
        // folder in a fresh filesDir.
        val f = File(File(context.filesDir, "origin").apply { mkdirs() }, md5)
        // A size by size PNG filled with one colour; use closes the stream even if compress
        // throws.
        f.outputStream().use { Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return f
    }

    private fun openResourceTab(page: Int): MainActivity {
        // setup runs create, start and resume; idle then lets the work posted during those steps
        // finish before the page switch.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        // Without a smooth scroll the pager jumps straight to the page; in these tests page 0
        // holds the pictures and page 1 the typefaces.
        main.findViewById<ViewPager2>(R.id.view_pager).setCurrentItem(page, false)
        idle()
        return main
    }

    @Test
    fun picturesOfWidgetsAreListedOnceAndAPicturePageListsTheWidgetsUsingIt() {
        val red = picture("red", 0xffff0000.toInt())
        val blue = picture("blue", 0xff0000ff.toInt())
        // The saves run off the main thread, as the app's database access is made there.
        offMain {
            // two widgets with their own copies of the red picture, one with the blue one
            WidgetStore().saveImageWidget(null, WidgetImage(path = red.path, originPath = red.path, md5 = "red", alias = "r1", createTime = 1), ImageWidgetEntity(appWidgetId = 1))
            WidgetStore().saveImageWidget(null, WidgetImage(path = red.path, originPath = red.path, md5 = "red", alias = "r2", createTime = 2), ImageWidgetEntity(appWidgetId = 2))
            WidgetStore().saveImageWidget(null, WidgetImage(path = blue.path, originPath = blue.path, md5 = "blue", alias = "b", createTime = 3), ImageWidgetEntity(appWidgetId = 3))
        }
        val main = openResourceTab(0)
        // Three widgets but two items: the two widgets holding the red picture share one entry,
        // which is what this count checks.
        waitFor("pictures") { shownList(main.window.decorView)?.adapter?.itemCount == 2 }
        val list = shownList(main.window.decorView)!!
        // newest first: blue, then the red copy made last
        list.getChildAt(1).performClick()
        // The tap asks for an activity for result; the test builds ImageViewActivity from the
        // recorded intent, because Robolectric does not start it.
        val page = Robolectric.buildActivity(ImageViewActivity::class.java, shadowOf(main).nextStartedActivityForResult.intent).setup().get()
        waitFor("picture page") { texts(page.window.decorView).any { it.startsWith(context.getString(R.string.related_widgets)) } }
        val shown = texts(page.window.decorView)
        // Both counts are 2 for red: the copies r1 and r2, and the two widgets that use them.
        assertTrue(shown.toString(), shown.contains(context.getString(R.string.duplicate) + " (2)"))
        assertTrue(shown.toString(), shown.contains(context.getString(R.string.related_widgets) + " (2)"))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aCopysSheetShowsItsRadiusAndAPageOpensByPathToo() {
        val big = picture("big", 0xffff0000.toInt(), 1000)
        // a radius of half the shorter side: a full circle, the slider's end
        offMain { WidgetStore().saveImageWidget(null, WidgetImage(path = big.path, originPath = big.path, md5 = "big", radius = 50, createTime = 1), ImageWidgetEntity(appWidgetId = 1)) }
        val main = openResourceTab(0)
        // childCount instead of itemCount waits until the row is laid out, so getChildAt(0) is not
        // null.
        waitFor("pictures") { shownList(main.window.decorView)?.childCount == 1 }
        shownList(main.window.decorView)!!.getChildAt(0).performClick()
        val page = Robolectric.buildActivity(ImageViewActivity::class.java, shadowOf(main).nextStartedActivityForResult.intent).setup().get()
        waitFor("picture page") { texts(page.window.decorView).any { it.startsWith(context.getString(R.string.related_widgets)) } }
        // single() fails if the page hosts any other fragment, which also checks that the page
        // holds only this sheet.
        val sheet = page.supportFragmentManager.fragments.single() as ImageViewFragment
        // the copy's card
        waitFor("copies") { sheet.binding.recyclerView.childCount > 2 }
        sheet.binding.recyclerView.getChildAt(2).performClick()
        // The slider's max is only raised once the copy's data is loaded; progress equal to max
        // then shows the stored radius at the slider's end.
        waitFor("radius shown") { sheet.binding.scRadius.max > 100 }
        assertEquals(sheet.binding.scRadius.max, sheet.binding.scRadius.progress)

        ImageViewActivity.launchWithPath(big.path, main, null)
        // A page built from launchWithPath's intent, which carries a path instead of a listed
        // picture, must not finish itself on creation.
        assertFalse(Robolectric.buildActivity(ImageViewActivity::class.java, shadowOf(main).nextStartedActivityForResult.intent).setup().get().isFinishing)
    }

    @Test
    fun clearingSelectedPicturesDeletesOnlyThoseNoWidgetUses() {
        val used = picture("used", 0xffff0000.toInt())
        val unused = picture("unused", 0xff00ff00.toInt())
        offMain {
            WidgetStore().saveImageWidget(null, WidgetImage(path = used.path, originPath = used.path, md5 = "used", createTime = 1), ImageWidgetEntity(appWidgetId = 1))
            // left behind by a widget that is gone
            ImageRepository().insertImage(WidgetImage(path = unused.path, originPath = unused.path, md5 = "unused", createTime = 2))
        }
        val main = openResourceTab(0)
        // Both files are listed: the one a widget uses and the orphan row, so the delete below has
        // a choice to make.
        waitFor("pictures") { shownList(main.window.decorView)?.adapter?.itemCount == 2 }
        val list = shownList(main.window.decorView)!!
        // a long press starts selecting; a tap on the other picture's overlay selects it too
        list.getChildAt(0).performLongClick()
        // The long press switches the list into selection; the queued work must run before the
        // overlay of the other row reacts to a tap.
        idle()
        list.getChildAt(1).findViewById<View>(R.id.view_select).performClick()
        // The toolbar is taken from the root view, outside the pager, since it belongs to the
        // activity's layout rather than to the page.
        val toolbar = main.findViewById<View>(R.id.view_pager).rootView.findViewById<Toolbar>(R.id.toolbar)
        // Runs the delete item's handler directly, without opening the menu.
        toolbar.menu.performIdentifierAction(R.id.menu_delete_images, 0)

        waitFor("cleared") { ShadowToast.getTextOfLatestToast() != null }
        // One of the two selected pictures is kept, because a widget still uses it.
        assertEquals(context.getString(R.string.x_were_kept, 1), ShadowToast.getTextOfLatestToast())
        // Only the used picture's row is left in the store, and below only its file remains.
        assertEquals(listOf("used"), offMain { WidgetStore().getOriginImages() }.map { it.md5 })
        assertFalse(unused.exists())
        assertTrue(used.exists())
        waitFor("list follows") { shownList(main.window.decorView)?.adapter?.itemCount == 1 }
    }

    /** The typeface page's "Download fonts": the server's font list in its own screen. */
    private fun openFontList(main: MainActivity): Pair<CommonActivity, org.robolectric.shadows.ShadowActivity.IntentForResult> {
        findText(main.window.decorView, context.getString(R.string.goto_download_font))!!.performClick()
        val forResult = shadowOf(main).nextStartedActivityForResult
        val fonts = Robolectric.buildActivity(CommonActivity::class.java, forResult.intent).setup().get()
        waitFor("font list") { findText(fonts.window.decorView, "Clock") != null }
        return fonts to forResult
    }

    /** Runs the download service the tap started, until it stops itself. */
    private fun runDownload(): DownloadService {
        // Takes the next service started on the application; the caller's tap must be the latest
        // unread service start.
        val started = app.nextStartedService
        assertEquals(DownloadService::class.java.name, started.component?.className)
        // Creates the service and delivers one start command with flags 0 and start id 1, as the
        // system would after startService.
        val service = Robolectric.buildService(DownloadService::class.java, started).create().startCommand(0, 1).get()
        waitFor("download ends") { shadowOf(service).isStoppedBySelf }
        return service
    }

    @Test
    fun fontFromTheServerIsDownloadedListedAndRenamedWithTheWidgetsUsingIt() {
        // The server is shared between tests, so reset clears fonts and failure rules left by
        // earlier ones.
        val server = StubServer.shared()
        server.reset()
        // the font file: one the machine has (Robolectric's Android fonts), under the given name
        val font = javaClass.classLoader!!.getResourceAsStream("fonts/AndroidClock.ttf")!!.readBytes()
        server.addFont("Clock", font, null)
        // The widget's text uses "1.ttf", the name the downloaded font gets, so the rename below
        // must carry over to this widget.
        val widgetId = offMain { WidgetRepository2().saveWidgetWithElements(null, listOf(TextElement(text = "12:00", typeface = "1.ttf")), ElementWidgetEntity(appWidgetId = 9)) }

        val main = openResourceTab(1)
        val (fonts, forResult) = openFontList(main)
        // The size is shown in megabytes with two decimals after rounding to whole kilobytes:
        // 20480 bytes gives 20 KB, and 20 / 1024 ≈ 0.0195 prints as "0.02 M".
        assertEquals("%.2f M".format(Math.round(font.size / 1024.0) / 1024f), fonts.findViewById<TextView>(R.id.tv_size).text.toString())
        fonts.findViewById<View>(R.id.ib_download).performClick()
        val service = runDownload()
        assertTrue(File(context.filesDir, "fonts/1.ttf").exists())
        assertEquals(emptyList<Any>(), shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications)
        assertNull(shadowOf(service).lastForegroundNotification?.takeIf { !shadowOf(service).isForegroundStopped && !shadowOf(service).isStoppedBySelf })

        // back on the typeface page: the font is listed; rename it
        fonts.finish()
        // Delivers RESULT_CANCELED for the font screen's request, so the typeface page goes on as
        // it would after the user returns from that screen.
        shadowOf(main).receiveResult(forResult.intent, Activity.RESULT_CANCELED, null)
        waitFor("typeface listed") { findText(main.window.decorView, "1.ttf") != null }
        tap(findText(main.window.decorView, "1.ttf")!!)
        idle()
        // The tap opens a list dialog whose first entry is "Rename".
        val items = (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView
        assertEquals("Rename", items.adapter.getItem(0))
        items.performItemClick(null, 0, 0)
        idle()
        val rename = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        // The name is typed without an extension; the checks below show the app adding ".ttf".
        rename.findViewById<TextView>(R.id.tiet_name)!!.text = "Clock"
        rename.findViewById<View>(R.id.btn_confirm)!!.performClick()
        waitFor("renamed") { findText(main.window.decorView, "Clock.ttf") != null }
        // Only one file remains in the fonts folder, so the old file was renamed, not copied.
        assertEquals(listOf("Clock.ttf"), File(context.filesDir, "fonts").list()!!.toList())
        // The widget's element is updated in the background, so its typeface is polled until it
        // follows the new name.
        waitFor("widget follows") { offMain { WidgetRepository2().findWidgetById(widgetId) }!!.textElements.single().typeface == "Clock.ttf" }
    }

    @Test
    fun failedFontDownloadLeavesNoFileNoNotificationAndOffersTheDownloadAgain() {
        val server = StubServer.shared()
        server.reset()
        server.addFont("Clock", byteArrayOf(1, 2, 3), null)
        // The font stays listed, but every request under files/fonts answers 404, so the download
        // itself fails.
        server.failRequestsWithStatus("files/fonts", 404)

        val (fonts, _) = openFontList(openResourceTab(1))
        fonts.findViewById<View>(R.id.ib_download).performClick()
        // A failed download must also end with the service stopping itself, or runDownload's wait
        // fails.
        runDownload()
        assertFalse(File(context.filesDir, "fonts/1.ttf").exists())
        assertEquals(emptyList<Any>(), shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications)
        // The service clears the shared list of running downloads even on failure.
        assertNull(DownloadService.downloadingFiles)
        waitFor("download offered again") {
            fonts.findViewById<View>(R.id.ib_download).visibility == View.VISIBLE &&
                fonts.findViewById<View>(R.id.pb_downloading).visibility != View.VISIBLE
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the viewer decodes the file as the start command does
    fun pictureSavedFromTheWebBrowserLandsInTheLibrary() {
        // a page of pictures on this machine
        val png = java.io.ByteArrayOutputStream().also { Bitmap.createBitmap(6, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // The JDK's built-in HTTP server on the loopback address; port 0 has the system pick a
        // free port.
        val site = com.sun.net.httpserver.HttpServer.create(java.net.InetSocketAddress("127.0.0.1", 0), 0)
        // The length is sent with the headers before the body, which use closes after the write.
        site.createContext("/sun.png") { it.sendResponseHeaders(200, png.size.toLong()); it.responseBody.use { out -> out.write(png) } }
        site.start()
        // The finally block stops the server even when an assertion fails.
        try {
            val url = "http://127.0.0.1:${site.address.port}/sun.png"
            val browser = Robolectric.buildActivity(CommonActivity::class.java,
                android.content.Intent(context, CommonActivity::class.java).putExtra(CommonActivity.TAG_NAME, "WebResourceFragment")).setup().get()
            val web = browser.findViewById<ViewGroup>(R.id.web_container).getChildAt(0) as android.webkit.WebView
            // the page offers the picture as a download; the user saves it as a picture
            shadowOf(web).downloadListener.onDownloadStart(url, "", "attachment; filename=sun.png", "image/png", png.size.toLong())
            idle()
            val options = ShadowDialog.getLatestDialog() as android.app.AlertDialog
            shadowOf(options).clickOnItem(0)
            runDownload()
            // The expected file name is the lowercase hex MD5 of the picture's bytes, the name
            // under which the library keeps pictures.
            val md5 = java.security.MessageDigest.getInstance("MD5").digest(png).joinToString("") { "%02x".format(it) }
            val saved = File(context.filesDir, "origin/$md5")
            assertArrayEquals(png, saved.readBytes())
            assertEquals(context.getString(R.string.save_success), ShadowToast.getTextOfLatestToast())

            // in the library; a tap opens it full size, where it may be deleted
            val main = openResourceTab(0)
            waitFor("picture listed") { shownList(main.window.decorView)?.childCount == 1 }
            shownList(main.window.decorView)!!.getChildAt(0).performClick()
            // Unlike the widget pictures, this one opens with a plain startActivity, recorded on
            // the application's shadow.
            val full = app.nextStartedActivity
            assertEquals(OriginImageViewActivity::class.java.name, full.component?.className)
            assertEquals(saved.path, full.data?.path)
            assertTrue(full.getBooleanExtra(OriginImageViewActivity.EXTRA_CAN_DELETE, false))
            val viewer = Robolectric.buildActivity(OriginImageViewActivity::class.java, full).setup().get()
            // Deleting removes the file at once and finishes the viewer.
            viewer.findViewById<View>(R.id.ib_delete).performClick()
            assertFalse(saved.exists())
            assertTrue(viewer.isFinishing)
        } finally {
            // Stops the server with no delay for open exchanges.
            site.stop(0)
        }
    }
}
