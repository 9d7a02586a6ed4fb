/*
 * Tests the fake icon widget through the shared WidgetTesting steps: placing it from the picker,
 * choosing an icon, title, size and colour, then checking what WidgetRepository3 stored and what
 * the host draws. configure is the common setup. It seeds the colour history with blue, so the
 * picker's first history swatch gives a known colour. The later tests start from a configured
 * widget and move on to the adjust screen that opens after creation, or to editing a stored
 * widget, checking that the values carry over.
 */
package me.sysavan.widgetx.widget.fakeicon

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.SystemClock
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.prefs.getInt
import app.prefs.putInt2
import app.prefs.putStringList
import app.widget3.WidgetRepository3
import me.sysavan.widgetx.R
import me.sysavan.widgetx.colorpicker.ColorHistoryView
import me.sysavan.widgetx.colorpicker.ColorPickerDialogFragment
import me.sysavan.widgetx.view.ProgressPanelLayout
import me.sysavan.widgetx.widget.WidgetTesting.answerPicker
import me.sysavan.widgetx.widget.WidgetTesting.app
import me.sysavan.widgetx.widget.WidgetTesting.confirm
import me.sysavan.widgetx.widget.WidgetTesting.drain
import me.sysavan.widgetx.widget.WidgetTesting.forgetStartedActivities
import me.sysavan.widgetx.widget.WidgetTesting.fragmentOf
import me.sysavan.widgetx.widget.WidgetTesting.manager
import me.sysavan.widgetx.widget.WidgetTesting.offMain
import me.sysavan.widgetx.widget.WidgetTesting.openToEdit
import me.sysavan.widgetx.widget.WidgetTesting.placeFromPicker
import me.sysavan.widgetx.widget.WidgetTesting.png
import me.sysavan.widgetx.widget.fakeicon.fragments.FakeIconWidgetFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FakeIconWidgetTest {

    /**
     * Null until the provider has pushed views for id.
     */
    private fun drawn(id: Int) = shadowOf(manager).getViewFor(id)

    private fun drawnTitle(id: Int) = drawn(id).findViewById<TextView>(R.id.tv)

    /**
     * Sizes are set in sp, so expected pixel sizes go through the same display metrics that the
     * TextView uses.
     */
    private fun sp(value: Int) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value.toFloat(), app.resources.displayMetrics)

    /** Picks the first colour of the picker's history palette. */
    private fun pickFirstHistoryColor(activity: Activity) {
        drain()
        val picker = (activity as androidx.fragment.app.FragmentActivity).supportFragmentManager.fragments
            .filterIsInstance<ColorPickerDialogFragment>().single()
        val palette = picker.dialog!!.findViewById<ColorHistoryView>(R.id.color_history)
        val time = SystemClock.uptimeMillis()
        // A single ACTION_UP near the top-left corner, with no ACTION_DOWN, lands on the first
        // swatch.
        palette.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 1f, 1f, 0))
        drain()
    }

    /** Places fake icon [id] with a picked icon and the title "Mail" at 20 sp in blue, and confirms. */
    private fun configure(id: Int): FakeIconWidgetConfigureActivity {
        // Stored as the colour int's decimal string, so the first history entry is blue.
        putStringList("color_histories", listOf(Color.BLUE.toString()))
        val activity = placeFromPicker<FakeIconWidgetConfigureActivity>(FakeIconWidget::class.java, id)
        val form = fragmentOf<FakeIconWidgetFragment>(activity)
        // Tapping the preview opens the picture source list that answerPicker answers.
        form.binding.layoutPreview.performClick()
        answerPicker(activity, png("icon.png", 64, 64))
        form.binding.editTitle.setText("Mail")
        // Progress 20 becomes a font size of 20, as the stored fontSize check confirms.
        form.binding.layoutTextSize.seekBar.progress = 20
        form.binding.btnFontColor.performClick()
        pickFirstHistoryColor(activity)
        confirm(activity)
        return activity
    }

    @Test
    fun aConfiguredFakeIconIsStoredAndDrawnWithItsIconAndTitle() {
        // A different size under the carousel key shows that the fake icon's setting leaves it
        // untouched.
        putInt2("carousel_text_size", 9)
        val activity = configure(71)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val stored = offMain { WidgetRepository3().findWidgetWithImage(71) }!!
        assertEquals(listOf("Mail", 20, Color.BLUE, 0), listOf(stored.title, stored.fontSize, stored.textColor, stored.temp))
        assertEquals("Mail", drawnTitle(71).text.toString())
        // TextView reports textSize in pixels, hence sp(20).
        assertEquals(sp(20), drawnTitle(71).textSize)
        assertEquals(Color.BLUE, drawnTitle(71).currentTextColor)
        assertNotNull((drawn(71).findViewById<ImageView>(R.id.iv).drawable as BitmapDrawable).bitmap)
        // the size is remembered for the next fake icon, and only for fake icons
        assertEquals(20, getInt("fake_icon_text_size", 0))
        assertEquals(9, getInt("carousel_text_size", 0))
    }

    @Test
    fun theAdjustScreenOpenedAfterCreationChangesWhatIsDrawn() {
        configure(72)
        // configure leaves the adjust screen as the newest started activity.
        val adjustIntent = shadowOf(app).nextStartedActivity
        assertEquals(FakeIconWidgetAdjustActivity::class.java.name, adjustIntent.component!!.className)
        val adjust = Robolectric.buildActivity(FakeIconWidgetAdjustActivity::class.java, adjustIntent).setup()
        drain()
        val rows = adjust.get().findViewById<RecyclerView>(R.id.recycler_view)
        // Nothing lays the list out on its own here, so a fixed 720 by 2000 pass creates its rows
        // as children.
        rows.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        rows.layout(0, 0, 720, 2000)
        // the second row is the title size: dragged to 26
        val titleSize = (rows.getChildAt(1) as ProgressPanelLayout).controller
        // Progress counts up from the controller's min, so 26 - min gives a size of 26; with a min
        // of 10, for example, the progress would be 16.
        titleSize.binding.seekBar.progress = 26 - titleSize.min
        drain()
        assertEquals(sp(26), drawnTitle(72).textSize)
        // leaving the screen stores it
        adjust.pause().stop()
        drain()
        // The stored size is read only after the stop, when leaving the screen has saved it.
        assertEquals(26, offMain { WidgetRepository3().findWidgetWithImage(72) }!!.fontSize)
    }

    @Test
    fun editingFromTheWidgetsTabShowsAndKeepsTheStoredValues() {
        configure(73)
        // Clears the adjust screen that configure started, so the final check sees only starts
        // made while editing.
        forgetStartedActivities()
        val stored = offMain { WidgetRepository3().findWidgetWithImage(73) }!!
        // No widget id is passed, so the screen works from the stored record alone.
        val edit = openToEdit(FakeIconWidgetConfigureActivity::class.java, stored)
        val form = fragmentOf<FakeIconWidgetFragment>(edit)
        assertEquals("Mail", form.binding.editTitle.text.toString())
        // The size panel shows the stored 20, not a remembered default.
        assertEquals(20, form.binding.layoutTextSize.layoutPanel.value)
        confirm(edit)
        assertEquals(Activity.RESULT_OK, shadowOf(edit).resultCode)
        val kept = offMain { WidgetRepository3().findWidgetWithImage(73) }!!
        // The same id and imageId show that the record and its picture were updated in place, not
        // duplicated.
        assertEquals(listOf(stored.id, stored.imageId, "Mail", 20, Color.BLUE), listOf(kept.id, kept.imageId, kept.title, kept.fontSize, kept.textColor))
        // only a new fake icon goes on to the adjust screen
        assertNotEquals(FakeIconWidgetAdjustActivity::class.java.name, shadowOf(app).nextStartedActivity?.component?.className)
    }
}
