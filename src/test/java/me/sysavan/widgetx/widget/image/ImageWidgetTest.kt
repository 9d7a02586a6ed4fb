package me.sysavan.widgetx.widget.image

import android.app.Activity
import android.app.AlertDialog
import android.appwidget.AppWidgetManager
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.widget3.WidgetStore
import java.io.File
import me.sysavan.widgetx.R
import me.sysavan.widgetx.ui.common.SelectorActivity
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageWidgetTest {

    private fun fragment(activity: ImageWidgetConfigureActivity) = fragmentOf<ImageWidgetFragment>(activity)

    private fun drawnImage(id: Int) = shadowOf(manager).getViewFor(id).findViewById<ImageView>(R.id.iv)

    /** Places image widget [id], picks [picture] from the files, sets alpha 128 and the circle, confirms. */
    private fun configure(id: Int, picture: Uri): ImageWidgetConfigureActivity {
        val activity = placeFromPicker<ImageWidgetConfigureActivity>(ImageWidget::class.java, id)
        fragment(activity).binding.layoutPreview.performClick()
        drain()
        // the app keeps no pictures of its own yet: files and gallery only
        assertEquals(2, (ShadowDialog.getLatestDialog() as AlertDialog).listView.adapter.count)
        answerPicker(activity, picture)
        fragment(activity).binding.layoutAlpha.seekBar.progress = 128
        fragment(activity).binding.rbCircle.isChecked = true
        confirm(activity)
        return activity
    }

    @Test
    fun configuredFromThePickerItIsStoredAndDrawn() {
        val activity = configure(21, png("square.png", 90, 90))
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(21, shadowOf(activity).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        val stored = offMain { WidgetStore().getImageWidgetWithImage(21) }!!
        assertEquals(listOf(0, 128, 1), listOf(stored.temp, stored.image!!.alpha, stored.image!!.isCircle))
        assertTrue(File(stored.image!!.originPath!!).exists())
        val drawn = drawnImage(21)
        assertEquals(128, drawn.imageAlpha)
        val square = (drawn.drawable as BitmapDrawable).bitmap
        assertEquals(square.width, square.height)
    }

    @Test
    fun anEditReopensTheStoredValuesAndTakesAPictureFromTheAppsOwnOrACroppedOne() {
        configure(23, png("square.png", 90, 90))
        val stored = offMain { WidgetStore().getImageWidgetWithImage(23) }!!
        // the Widgets tab reopens it with the stored entity
        val edit = openToEdit(ImageWidgetConfigureActivity::class.java, stored)
        assertEquals(128, fragment(edit).binding.layoutAlpha.controller!!.value)
        assertTrue(fragment(edit).binding.ivImage.circle)

        // "From my pictures" lists the pictures the app keeps: the one picked before
        fragment(edit).binding.layoutPreview.performClick()
        drain()
        shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).clickOnItem(2)
        val pick = shadowOf(edit).nextStartedActivityForResult
        val selector = Robolectric.buildActivity(SelectorActivity::class.java, pick.intent).setup().get()
        drain()
        val pictures = selector.findViewById<RecyclerView>(R.id.recycler_view)
        pictures.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
        pictures.layout(0, 0, 720, 1280)
        assertEquals(1, pictures.childCount)
        pictures.getChildAt(0).findViewById<View>(R.id.btn_select).performClick()
        selector.findViewById<View>(R.id.btn_confirm).performClick()
        shadowOf(edit).receiveResult(pick.intent, shadowOf(selector).resultCode, shadowOf(selector).resultIntent)
        drain()
        assertEquals(File(stored.image!!.originPath!!), File(fragment(edit).binding.uri!!.path!!))

        // then another picture from the files, square-cut from its middle by the cropper
        fragment(edit).binding.layoutPreview.performClick()
        answerPicker(edit, png("wide.png", 200, 100))
        fragment(edit).binding.rbRect.isChecked = true
        fragment(edit).binding.btnCrop.performClick()
        drain()
        val cropper = edit.supportFragmentManager.fragments.filterIsInstance<ImageCropperFragment>().single()
        cropper.binding.rbFree.performClick()
        cropper.binding.rbOneToOne.performClick()
        cropper.binding.btnConfirm.performClick()
        drain()
        confirm(edit)
        assertEquals(Activity.RESULT_OK, shadowOf(edit).resultCode)
        val edited = offMain { WidgetStore().getImageWidgetWithImage(23) }!!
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
