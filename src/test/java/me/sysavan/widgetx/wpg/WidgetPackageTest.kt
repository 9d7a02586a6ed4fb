package me.sysavan.widgetx.wpg

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import app.entity.ElementWidgetEntity
import app.entity.PictureElement
import app.entity.TextElement
import app.entity.WidgetImage
import app.export.ExportTask
import app.prefs.Preferences
import app.prefs.putBoolean2
import app.widget3.WidgetRepository2
import app.widget.factory.ElementWidgetBuilder
import app.widget3.WidgetStore
import me.sysavan.widgetx.R
import me.sysavan.widgetx.data.db.WidgetXDatabase
import me.sysavan.widgetx.net.ServerTesting.findText
import me.sysavan.widgetx.net.ServerTesting.offMain
import me.sysavan.widgetx.net.ServerTesting.waitFor
import me.sysavan.widgetx.ui.common.CommonActivity
import me.sysavan.widgetx.ui.common.ImportWpgActivity
import me.sysavan.widgetx.ui.common.fragments.ExportPreviewFragment
import me.sysavan.widgetx.ui.common.fragments.FileShareDialogFragment
import me.sysavan.widgetx.ui.resource.ImportKwgtResourceFragment
import me.sysavan.widgetx.ui.resource.wpg.UnzipWpgTask
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

/** Widget packages: an element widget exported to a .wpg, shared, opened with the app and imported; KWGT resources. */
@RunWith(RobolectricTestRunner::class)
class WidgetPackageTest {
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val app get() = shadowOf(context as Application)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Before
    fun setUp() {
        Preferences.cache.clear()
        WidgetXDatabase.initialize(context)
        // the first export shows a tip in place of the share sheet
        "show_export_wpg_tip".putBoolean2(false)
    }

    private val fontBytes by lazy { javaClass.classLoader!!.getResourceAsStream("fonts/AndroidClock.ttf")!!.readBytes() }

    private fun dir(name: String) = File(context.filesDir, name).apply { mkdirs() }

    /** An element widget with a text in a font and a picture, as the app stores them. */
    private fun elementWidget(): Long {
        File(dir("fonts"), "Clock.ttf").writeBytes(fontBytes)
        val origin = File(dir("origin"), "9e107d9d")
        origin.outputStream().use { Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).apply { eraseColor(0xff00ff00.toInt()) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val shown = File(dir("image"), "1700000000000")
        origin.copyTo(shown)
        val text = TextElement(text = "Hello", typeface = "Clock.ttf", x = 10f, y = 12f, textSize = 18f)
        val picture = PictureElement(x = 50f, y = 20f, width = 40f, height = 20f).apply {
            image = WidgetImage(path = shown.path, originPath = origin.path, md5 = "9e107d9d", alpha = 200)
        }
        return offMain { WidgetRepository2().saveWidgetWithElements(null, listOf(text, picture), ElementWidgetEntity(appWidgetId = 5, width = 400, height = 200)) }
    }

    @Test
    fun exportedPackageHoldsMetadataPictureAndFontAndOpensBackAsAnEqualWidget() {
        val widgetId = elementWidget()
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        ExportPreviewFragment.launchWithPair(host, ExportPreviewFragment.WidgetPair(widgetId, "element"))
        val export = Robolectric.buildActivity(CommonActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        waitFor("preview shown") { export.findViewById<RecyclerView>(R.id.recycler_view).childCount == 1 }
        export.findViewById<EditText>(R.id.tie_filename).setText("clock")
        export.findViewById<CheckBox>(R.id.check_box).isChecked = true
        export.findViewById<View>(R.id.btn_export).performClick()

        val wpg = File(context.filesDir, "widget_packages/clock.wpg")
        waitFor("exported") { wpg.exists() }
        ZipFile(wpg).use { zip ->
            val metadata = zip.getInputStream(zip.getEntry("clock/metadata")).reader().readLines()
            assertTrue(metadata.toString(), metadata.containsAll(listOf("filename=clock", "widgetNum=1")))
            val dir = "clock/element_$widgetId/"
            assertArrayEquals(fontBytes, zip.getInputStream(zip.getEntry(dir + "Clock.ttf")).readBytes())
            assertTrue(zip.getEntry(dir + "9e107d9d") != null)
            assertTrue(zip.getEntry(dir + "preview.png") != null)
        }

        // shared: the share sheet hands the file out through the app's FileProvider
        // the share sheet opens a second after the export
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        val sheet = export.supportFragmentManager.fragments.filterIsInstance<FileShareDialogFragment>().single()
        sheet.requireView().findViewById<View>(R.id.layout_share).performClick()
        val shared = app.nextStartedActivity.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", shared.scheme)

        // opened with the app on another phone: the widget's files are not there
        File(context.filesDir, "fonts/Clock.ttf").delete()
        File(context.filesDir, "origin/9e107d9d").delete()
        wpg.renameTo(File(context.cacheDir, "clock.wpg"))
        val open = Robolectric.buildActivity(ImportWpgActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.fromFile(File(context.cacheDir, "clock.wpg")))).setup().get()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(context.getString(R.string.import_wpg_success), ShadowToast.getTextOfLatestToast())
        assertTrue(open.isFinishing)
        val preview = Robolectric.buildActivity(CommonActivity::class.java, app.nextStartedActivity).setup().get()
        assertEquals("clock.wpg", findText(preview.window.decorView, "clock.wpg")?.let { (it as TextView).text.toString() })
        preview.findViewById<View>(R.id.unzip_button).performClick()
        waitFor("imported") { ShadowToast.getTextOfLatestToast() == context.getString(R.string.unzip_wpg_success) }

        // a new widget (a template) equal to the exported one, with its font and picture back
        val imported = offMain { WidgetRepository2().listWidgets() }.single { it.id != widgetId }
        val copy = offMain { WidgetRepository2().findWidgetById(imported.id!!) }!!
        assertEquals(400 to 200, copy.width to copy.height)
        val text = copy.textElements.single()
        assertEquals(listOf("Hello", "Clock.ttf", 10f, 12f, 18f), listOf(text.text, text.typeface, text.x, text.y, text.textSize))
        val picture = copy.pictureElements.single()
        assertEquals(listOf(50f, 20f, 40f, 20f), listOf(picture.x, picture.y, picture.width, picture.height))
        assertEquals(200, picture.image!!.alpha)
        assertArrayEquals(fontBytes, File(context.filesDir, "fonts/Clock.ttf").readBytes())
        assertEquals(File(context.filesDir, "origin/9e107d9d").path, picture.image!!.originPath)
        assertTrue(File(picture.image!!.originPath!!).exists() && File(picture.image!!.path!!).exists())
    }

    @Test
    fun damagedPackageGivesTheAppsOwnError() {
        val damaged = File(context.cacheDir, "broken.wpg").apply { writeText("not a zip") }
        Robolectric.buildActivity(ImportWpgActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.fromFile(damaged))).setup()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val preview = Robolectric.buildActivity(CommonActivity::class.java, app.nextStartedActivity).setup().get()
        assertEquals(context.getString(R.string.wrong_wpg), ShadowToast.getTextOfLatestToast())
        assertTrue(preview.isFinishing)

        // a zip whose widget cannot be read opens, and unpacking it says so and adds nothing
        val odd = File(context.cacheDir, "odd.wpg")
        ZipOutputStream(odd.outputStream()).use { it.putNextEntry(ZipEntry("odd/element_1/widget.json")); it.write("{".toByteArray()) }
        Robolectric.buildActivity(ImportWpgActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.fromFile(odd))).setup()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val oddPreview = Robolectric.buildActivity(CommonActivity::class.java, app.nextStartedActivity).setup().get()
        ShadowToast.reset()
        oddPreview.findViewById<View>(R.id.unzip_button).performClick()
        waitFor("unpack reported") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(context.getString(R.string.wrong_wpg), ShadowToast.getTextOfLatestToast())
        assertTrue(offMain { WidgetRepository2().listWidgets() }.isEmpty())
    }

    @Test
    fun kwgtPicturesAndFontsAreImportedIntoTheLibrary() {
        val kwgt = File(context.cacheDir, "theme.komp")
        ZipOutputStream(kwgt.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("preset.json")); zip.write("{}".toByteArray())
            zip.putNextEntry(ZipEntry("bitmaps/sun.png"))
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, zip)
            zip.putNextEntry(ZipEntry("fonts/Clock.ttf")); zip.write(fontBytes)
        }
        app.grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val screen = Robolectric.buildActivity(CommonActivity::class.java,
            Intent(context, CommonActivity::class.java).putExtra(CommonActivity.TAG_NAME, ImportKwgtResourceFragment.LOG_TAG)).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.recycler_view)
        list.getChildAt(0).findViewById<View>(R.id.btn_import).performClick()
        val pick = shadowOf(screen).nextStartedActivityForResult
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(kwgt)))
        // the file's name, then its picture and its font
        waitFor("resources listed") { list.adapter?.itemCount == 3 }
        screen.findViewById<View>(R.id.check_all).performClick()
        // the screen's own import button, beside the list (the list's first row has one too)
        (list.parent as ViewGroup).let { bar -> (0 until bar.childCount).map { bar.getChildAt(it) }.single { it.id == R.id.btn_import } }.performClick()
        waitFor("imported") { screen.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)

        val image = offMain { WidgetStore().getOriginImages() }.single()
        assertEquals(null, image.path)
        assertEquals(File(context.filesDir, "origin/${image.md5}").path, image.originPath)
        assertTrue(File(image.originPath!!).exists())
        assertArrayEquals(fontBytes, File(context.filesDir, "fonts/Clock.ttf").readBytes())
    }

    @Test
    fun musicControlPictureOfAPackageComesBackAmongThePredefinedImages() {
        val next = File(dir("predefinedImage"), "next_song.png")
        next.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).apply { eraseColor(0xff123456.toInt()) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val bytes = next.readBytes()
        val picture = PictureElement(width = 24f, height = 24f).apply { image = WidgetImage(path = next.path, imageKey = "next_song") }
        val widgetId = offMain { WidgetRepository2().saveWidgetWithElements(null, listOf(picture), ElementWidgetEntity(appWidgetId = 6)) }
        val entry = offMain { ElementWidgetBuilder().load(context, widgetId) }
        var exported: File? = null
        ExportTask(context, "controls", null, true, false, object : ExportTask.ExportListener {
            override fun onFailed(status: Int) = error("export failed: $status")
            override fun onComplete(file: File) { exported = file }
            override fun onProgress(progress: Int) {}
        }).execute(entry)
        waitFor("exported") { exported != null }

        next.delete()
        var done = false
        UnzipWpgTask(context) { done = true }.execute(exported!!)
        waitFor("imported") { done }
        assertArrayEquals(bytes, next.readBytes())
    }
}
