package me.sysavan.widgetx.widget.image

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import app.widget3.WidgetStore
import java.io.File
import me.sysavan.widgetx.R
import me.sysavan.widgetx.ui.common.fragments.ImageCropperFragment
import me.sysavan.widgetx.widget.WidgetTesting.answerPicker
import me.sysavan.widgetx.widget.WidgetTesting.clickNavigation
import me.sysavan.widgetx.widget.WidgetTesting.confirm
import me.sysavan.widgetx.widget.WidgetTesting.drain
import me.sysavan.widgetx.widget.WidgetTesting.fragmentOf
import me.sysavan.widgetx.widget.WidgetTesting.manager
import me.sysavan.widgetx.widget.WidgetTesting.offMain
import me.sysavan.widgetx.widget.WidgetTesting.openToEdit
import me.sysavan.widgetx.widget.WidgetTesting.placeFromPicker
import me.sysavan.widgetx.widget.WidgetTesting.png
import me.sysavan.widgetx.widget.image.fragments.ImageWidgetFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ImageWidgetTest {

    private fun fragment(activity: ImageWidgetConfigureActivity) = fragmentOf<ImageWidgetFragment>(activity)

    private fun drawnImage(id: Int) = shadowOf(manager).getViewFor(id).findViewById<ImageView>(R.id.iv)

    @Test
    fun configuredFromThePickerItIsStoredAndDrawnThenAnEditChangesIt() {
        val activity = placeFromPicker<ImageWidgetConfigureActivity>(ImageWidget::class.java, 21)
        fragment(activity).binding.layoutPreview.performClick()
        answerPicker(activity, png("square.png", 90, 90))
        val panel = fragment(activity).binding
        panel.layoutAlpha.seekBar.progress = 128
        panel.rbCircle.isChecked = true
        confirm(activity)

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(21, shadowOf(activity).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        val stored = offMain { WidgetStore().getImageWidgetWithImage(21) }!!
        assertEquals(0, stored.temp)
        assertEquals(128, stored.image!!.alpha)
        assertEquals(1, stored.image!!.isCircle)
        assertTrue(File(stored.image!!.originPath!!).exists())
        val drawn = drawnImage(21)
        assertEquals(128, drawn.imageAlpha)
        val square = (drawn.drawable as BitmapDrawable).bitmap
        assertEquals(square.width, square.height)

        // the Widgets tab reopens it with the stored entity; another picture replaces the first one
        val edit = openToEdit(ImageWidgetConfigureActivity::class.java, stored)
        assertEquals(128, fragment(edit).binding.layoutAlpha.controller!!.value)
        assertTrue(fragment(edit).binding.ivImage.circle)
        fragment(edit).binding.layoutPreview.performClick()
        answerPicker(edit, png("wide.png", 200, 100))
        fragment(edit).binding.rbRect.isChecked = true
        // the cropper opens on the picked picture; a 1:1 window is cut from its middle
        fragment(edit).binding.btnCrop.performClick()
        drain()
        val cropper = edit.supportFragmentManager.fragments.filterIsInstance<ImageCropperFragment>().single()
        cropper.binding.rbFree.performClick()
        cropper.binding.rbOneToOne.performClick()
        cropper.binding.btnConfirm.performClick()
        drain()
        confirm(edit)
        assertEquals(Activity.RESULT_OK, shadowOf(edit).resultCode)
        val edited = offMain { WidgetStore().getImageWidgetWithImage(21) }!!
        assertEquals(stored.id, edited.id)
        assertNotEquals(stored.image!!.md5, edited.image!!.md5)
        assertEquals(Rect(50, 0, 150, 100), edited.image!!.cropRect())
        assertEquals(0, edited.image!!.isCircle)
        assertEquals(1, offMain { WidgetStore().getImageWidgets() }.size)
    }

    @Test
    fun confirmWithoutAnImageIsRefusedAndCancelTellsTheHostNotToAdd() {
        val activity = placeFromPicker<ImageWidgetConfigureActivity>(ImageWidget::class.java, 22)
        confirm(activity)
        assertFalse(activity.isFinishing)
        assertNull(offMain { WidgetStore().getImageWidget(22) })

        clickNavigation(activity.binding.toolbar)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
    }
}
