/*
 * Drives the element widget end to end under Robolectric: configuring it on its screen, storing it
 * with WidgetRepository2, drawing it into the host, and redrawing it when a watched variable
 * changes. The battery level comes from a sticky ACTION_BATTERY_CHANGED broadcast, and the
 * DrawnTexts shadow records each drawn text so assertions can read the rendered strings.
 * Repository calls go through offMain because Room rejects main-thread queries. waitFor advances
 * both the paused main clock and real time, since drawing also runs on app threads. setUp clears
 * DrawnTexts, so recorded texts never carry over between tests.
 */
package me.sysavan.widgetx.widget.element

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.BatteryManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import app.entity.ElementWidgetEntity
import app.entity.PictureElement
import app.entity.TextElement
import app.util.TextTemplate
import app.widget.config.WidgetInfoItems
import app.widget3.WidgetRepository2
import me.sysavan.widgetx.R
import me.sysavan.widgetx.data.db.WidgetXDatabase
import me.sysavan.widgetx.net.DrawnTexts
import me.sysavan.widgetx.net.ServerTesting.offMain
import me.sysavan.widgetx.service.foreground.DaemonService
import me.sysavan.widgetx.ui.common.fragments.TextElementEditDialog
import me.sysavan.widgetx.widget.element.fragments.AdvancedTextElementFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import java.util.Calendar
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DrawnTexts::class])
class ElementWidgetTest {
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val manager get() = AppWidgetManager.getInstance(context)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Each round advances the paused main clock by 10 ms and sleeps 10 ms of real time, so delayed
     * main posts and background threads both progress; it gives up after 15 seconds.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    /** The picture the host shows for the widget, once it has one. */
    private fun hostPicture(id: Int): Bitmap? =
        (shadowOf(manager).getViewFor(id)?.findViewById<ImageView>(R.id.iv)?.drawable as? BitmapDrawable)?.bitmap

    /**
     * Sticky, so a receiver that registers later still reads it; with scale 100 the level is the
     * percentage, so 42 renders as 42%.
     */
    private fun battery(level: Int) = context.sendStickyBroadcast(
        Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
    )

    /**
     * Each read removes one started service, so calling this consumes the record; a null read ends
     * the sequence.
     */
    private fun startedServices(): List<Intent> = generateSequence { shadowOf(context as Application).nextStartedService }.toList()

    @Before
    fun setUp() {
        WidgetXDatabase.initialize(context)
        DrawnTexts.texts.clear()
    }

    @Test
    fun configuredWidgetWithTwoTextsAndAPictureIsStoredAndDrawn() {
        // Set before configuring, so the rendered battery text below is "Battery 42% ".
        battery(42)
        val id = 51
        // Binds directly through the shadow, without the picker's permission step.
        shadowOf(manager).bindAppWidgetId(id, ComponentName(context, ElementWidget::class.java))
        val intent = Intent(context, ElementWidgetConfigureActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        val activity = Robolectric.buildActivity(ElementWidgetConfigureActivity::class.java, intent).setup().get()
        idle()

        // a text showing the battery: its page's edit dialog, then the variable list
        activity.findViewById<View>(R.id.btn_add_text).performClick()
        idle()
        activity.findViewById<View>(R.id.btn_edit).performClick()
        idle()
        val fragments = (activity as FragmentActivity).supportFragmentManager
        // The edit dialog sits in a child fragment manager of one of the activity's fragments, so
        // all of them are searched, and exactly one must match.
        val edit = fragments.fragments.flatMap { it.childFragmentManager.fragments }
            .filterIsInstance<TextElementEditDialog>().single().dialog as androidx.appcompat.app.AlertDialog
        edit.findViewById<EditText>(R.id.tiet_text)!!.setText("Battery")
        edit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick() // add a variable
        idle()
        val editor = fragments.fragments.filterIsInstance<AdvancedTextElementFragment>().single().requireView()
        val variables = editor.findViewById<RecyclerView>(R.id.variable_list)
        // The battery item's position in the variable list. Scrolling there first makes the
        // RecyclerView bind a holder, without which findViewHolderForAdapterPosition would return
        // null.
        val battery = WidgetInfoItems.getInstance(context).items.indexOf(WidgetInfoItems.getInstance(context).batteryPercentItem)
        variables.scrollToPosition(battery)
        idle()
        variables.findViewHolderForAdapterPosition(battery)!!.itemView.findViewById<View>(R.id.cb_variable).performClick()
        editor.findViewById<View>(R.id.save_button).performClick()
        idle()
        // a second text as it comes, and a picture from the gallery
        activity.findViewById<View>(R.id.btn_add_text).performClick()
        idle()
        activity.findViewById<View>(R.id.btn_add_picture).performClick()
        idle()
        // Item 1 of the source list is the gallery.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).clickOnItem(1)
        idle()
        val picture = File(context.cacheDir, "p.png").also { file ->
            val image = BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB)
            for (x in 0 until 40) for (y in 0 until 20) image.setRGB(x, y, 0x3366ff)
            ImageIO.write(image, "png", file)
        }
        // The gallery request; handing back its intent lets the result reach that request.
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        // The picture loads in the background, so the test polls until the pager holds five items.
        waitFor("the picture on the canvas") { activity.findViewById<View>(R.id.view_pager).let { (it as androidx.viewpager2.widget.ViewPager2).adapter!!.itemCount == 5 } }

        activity.findViewById<View>(R.id.btn_confirm).performClick()
        // Polled instead of idled once, because the screen closes only after the save work has
        // run.
        waitFor("the screen to close") { activity.isFinishing }

        val widget = offMain { WidgetRepository2().findWidgetWithElements(id) }!!
        val texts = widget.getElements().filterIsInstance<TextElement>().map { it.text }
        // The stored text keeps the symbol {bpc}, not its value, and the trailing space belongs to
        // the text.
        assertEquals(listOf("Battery {bpc} ", context.getString(R.string.element_default_text)), texts)
        val image = widget.getElements().filterIsInstance<PictureElement>().single().image!!
        // The stored origin file must match the picked file byte for byte.
        assertTrue(File(image.originPath!!).readBytes().contentEquals(picture.readBytes()))
        // variables holds the symbols to watch, here only bpc.
        assertEquals("bpc", widget.variables)

        waitFor("the host to show the widget") { hostPicture(id) != null }
        val shown = hostPicture(id)!!
        // The host picture has the stored widget size.
        assertEquals(widget.width to widget.height, shown.width to shown.height)
        // Robolectric's bitmap description lists what was drawn onto it; "Bitmap at" shows that
        // another bitmap, the picture element, was drawn at a position.
        assertTrue(shadowOf(shown).description, shadowOf(shown).description.contains("Bitmap at"))
        // Rendered texts show values: the 42 set by battery(42) becomes 42%.
        assertTrue(DrawnTexts.texts.toString(), DrawnTexts.texts.containsAll(listOf("Battery 42% ", context.getString(R.string.element_default_text))))
        // the daemon is asked to redraw the widget when the battery changes
        val watch = startedServices().single { it.component?.className == DaemonService::class.java.name }
        // The watch request names the widget and its symbols; 0 is only the default for a missing
        // id extra.
        assertEquals(id to "bpc", watch.getIntExtra("extra_widget_id", 0) to watch.getStringExtra("extra_variables"))
    }

    @Test
    fun savingAWidgetAgainUpdatesItsRow() {
        // The same entity with appWidgetId 61 is saved twice; both saves must return the same
        // result and leave a single row for 61.
        val widget = ElementWidgetEntity(appWidgetId = 61)
        val elements = listOf(TextElement(text = "a"))
        val first = offMain { WidgetRepository2().saveWidgetWithElements(null, elements, widget) }
        val second = offMain { WidgetRepository2().saveWidgetWithElements(null, elements, widget) }
        assertEquals(first, second)
        assertEquals(1, offMain { WidgetRepository2().listWidgets() }.count { it.appWidgetId == 61 })
    }

    @Test
    fun templateShowsCurrentValuesAndLeavesUnknownSymbolsAsTyped() {
        battery(57)
        val year = Calendar.getInstance().get(Calendar.YEAR)
        val text = "{y} {bpc} {nope} {open"
        // {y} and {bpc} are replaced; {nope} is unknown and {open has no closing brace, so both
        // stay as typed.
        assertEquals("$year 57% {nope} {open", TextTemplate.render(context, text))
        // only known symbols are watched
        assertEquals(setOf("y", "bpc"), TextTemplate.findPlaceholders(context, text))
    }

    @Test
    fun changeOfAWatchedVariableRedrawsOnlyTheWidgetsShowingIt() {
        battery(10)
        // Two widgets, each watching a different symbol, so only the battery widget should react.
        val (batteryId, yearId) = 61 to 62
        offMain {
            WidgetRepository2().saveWidgetWithElements(null, listOf(TextElement(text = "{bpc}")),
                ElementWidgetEntity(appWidgetId = batteryId, width = 200, height = 100, variables = "bpc"))
            WidgetRepository2().saveWidgetWithElements(null, listOf(TextElement(text = "{y}")),
                ElementWidgetEntity(appWidgetId = yearId, width = 200, height = 100, variables = "y"))
        }
        for (id in listOf(batteryId, yearId)) {
            // Bound after saving, so the provider finds a record for each id.
            shadowOf(manager).bindAppWidgetId(id, ComponentName(context, ElementWidget::class.java))
        }
        // the host asks the provider to draw both
        ElementWidget().onReceive(context, Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(batteryId, yearId)))
        // Drawing runs off the main thread, so the test polls for both host pictures.
        waitFor("both widgets drawn") { hostPicture(batteryId) != null && hostPicture(yearId) != null }
        // the daemon takes the watch requests
        val daemon = Robolectric.buildService(DaemonService::class.java).create().get()
        // Hands each queued start to the daemon as the system would, which registers the watches;
        // this also empties the record.
        startedServices().forEach { daemon.onStartCommand(it, 0, 1) }
        // A redraw replaces the host bitmap, so comparing identity tells whether a widget was
        // drawn again.
        val before = hostPicture(batteryId) to hostPicture(yearId)
        // Cleared so that only texts drawn after the change are counted.
        DrawnTexts.texts.clear()

        battery(87)
        waitFor("the battery widget redrawn") { hostPicture(batteryId) !== before.first }
        // One more idle lets any pending redraw of the year widget land before the check that none
        // happened.
        idle()
        assertSame(before.second, hostPicture(yearId))
        // Exactly one text was drawn: the new battery value.
        assertEquals(listOf("87%"), DrawnTexts.texts)
    }
}
