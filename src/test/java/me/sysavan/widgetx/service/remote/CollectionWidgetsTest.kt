/*
 * Tests the long-picture, carousel and multi-block widgets by configuring them as a user would,
 * then checking what the host shows. The items come from each widget's RemoteViewsService factory,
 * which Robolectric creates but does not load or apply. items() takes the factory from the adapter
 * by reflection, reloads it on another thread and applies every item itself. PartiallyUpdatingHost
 * adds the launcher's handling of partial updates, so arrow taps can change the shown flipper.
 * Taps produce intents to ActionDispatchActivity, which dispatch() runs and checkGrid() inspects;
 * the WidgetTesting helpers hold the shared application and widget manager.
 */
package me.sysavan.widgetx.service.remote

import android.app.Activity
import android.app.AlertDialog
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.database.DataSetObserver
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.Adapter
import android.widget.AdapterView
import android.widget.AdapterViewFlipper
import android.widget.GridView
import android.widget.ImageView
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import app.entity.WidgetAction
import app.widget3.WidgetRepository
import app.widget3.WidgetStore
import app.widget3.WidgetWithActionsStore
import me.sysavan.widgetx.R
import me.sysavan.widgetx.ui.ActionDispatchActivity
import me.sysavan.widgetx.ui.common.fragments.ImageCropperFragment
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
import me.sysavan.widgetx.widget.carousel.CarouselWidget
import me.sysavan.widgetx.widget.carousel.CarouselWidgetConfigureActivity
import me.sysavan.widgetx.widget.carousel.fragments.CarouselWidgetFragment
import me.sysavan.widgetx.widget.longpic.LongPictureWidget
import me.sysavan.widgetx.widget.longpic.LongPictureWidgetConfigureActivity
import me.sysavan.widgetx.widget.longpic.fragments.LongPictureFragment
import me.sysavan.widgetx.widget.multiblock.MultiBlockConfigureActivity
import me.sysavan.widgetx.widget.multiblock.MultiBlockWidget
import me.sysavan.widgetx.widget.multiblock.fragments.MultiBlockWidgetFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAppWidgetManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import stubs.graphics.ShadowRegionDecoderNullOptions

/** The launcher's part of a partial update, which Robolectric leaves out: the views are applied over the shown ones. */
@Implements(AppWidgetManager::class)
class PartiallyUpdatingHost : ShadowAppWidgetManager() {
    /**
     * reapply merges the given actions into the view already shown for the id, so values set by
     * earlier full updates stay; Robolectric's own partial update does not apply them.
     */
    @Implementation
    fun partiallyUpdateAppWidget(appWidgetId: Int, views: RemoteViews) {
        views.reapply(getViewFor(appWidgetId).context, getViewFor(appWidgetId))
    }
}

/** Long-picture, carousel and multi-block widgets: what the host shows through each RemoteViewsService's factory. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowRegionDecoderNullOptions::class, PartiallyUpdatingHost::class])
class CollectionWidgetsTest {

    /**
     * The items the host's collection view shows through the widget's RemoteViewsService. As the
     * system does, the factory is told that the data changed and asked for its items on a thread
     * of its own, and the host applies them (Robolectric makes the factory but does neither).
     */
    private fun items(id: Int, viewId: Int): List<View> {
        // Pending updates are run first, so the host view looked up next is the current one.
        drain()
        val view = shadowOf(manager).getViewFor(id).findViewById<AdapterView<Adapter>>(viewId)
        // The count is read only for what the call does to the adapter; its value is discarded.
        view.adapter.count
        // The shadow keeps the real adapter in its "adapter" field, and that object holds the
        // widget's factory.
        val items = ReflectionHelpers.getField<Any>(Shadow.extract(view.adapter), "adapter")
        val factory = ReflectionHelpers.getField<RemoteViewsService.RemoteViewsFactory>(items, "val\$remoteViewsFactory")
        offMain { factory.onDataSetChanged() }
        // and the adapter tells its view, as RemoteViewsAdapter does once the factory has reloaded
        ReflectionHelpers.getField<DataSetObserver>(view, "mDataSetObserver").onChanged()
        // Lets the list react to the change notice before its items are built.
        drain()
        // marked as collection items, as RemoteViewsService does, so that their fill-in intents apply
        return offMain { (0 until factory.count).map(factory::getViewAt) }
            .onEach { it.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD) }
            .map { it.apply(view.context, view) }
    }

    /**
     * Fails with a cast error if the item's drawable is not a BitmapDrawable.
     */
    private fun bitmapOf(item: View) = (item.findViewById<ImageView>(R.id.iv).drawable as BitmapDrawable).bitmap

    @Test
    fun aLongPictureIsShownAsSquareTilesOfItsWidth() {
        val activity = placeFromPicker<LongPictureWidgetConfigureActivity>(LongPictureWidget::class.java, 61)
        fragmentOf<LongPictureFragment>(activity).binding.layoutPreview.performClick()
        answerPicker(activity, png("long.png", 100, 250))
        // An alpha of 200, checked on the first tile below.
        fragmentOf<LongPictureFragment>(activity).binding.layoutAlpha.seekBar.progress = 200
        confirm(activity)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(2, offMain { WidgetStore().getImageWidget(61) }!!.imageType)

        val tiles = items(61, R.id.list)
        // A 100 by 250 picture cut into tiles as tall as its width: 100 + 100 + 50 gives two
        // squares and a 100 by 50 remainder.
        assertEquals(listOf(100 to 100, 100 to 100, 100 to 50), tiles.map { bitmapOf(it).let { b -> b.width to b.height } })
        assertEquals(200, tiles[0].findViewById<ImageView>(R.id.iv).imageAlpha)
    }

    @Test
    fun aCarouselShowsItsPicturesInOrderAndItsArrowsTurnThem() {
        val activity = placeFromPicker<CarouselWidgetConfigureActivity>(CarouselWidget::class.java, 62)
        val form = fragmentOf<CarouselWidgetFragment>(activity)
        form.binding.layoutPreview.performClick()
        answerPicker(activity, png("c1.png", 40, 40), png("c2.png", 60, 30), png("c3.png", 30, 60))
        // "show next" on the first picture
        form.binding.btnAddEvent.performClick()
        drain()
        // Picks the first entry of the event dialog, the "show next" action the comment above
        // names.
        shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).clickOnItem(0)
        // rounded corners of 10 px
        form.binding.layoutRadius.seekBar.progress = 10
        confirm(activity)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(0, offMain { WidgetRepository().findWidget(62) }!!.temp)

        val slides = items(62, R.id.avf)
        // Width over height in the order the pictures were picked: 40/40 = 1, 60/30 = 2, 30/60 =
        // 0.5.
        assertEquals(listOf(1f, 2f, 0.5f), slides.map { bitmapOf(it).let { b -> b.width.toFloat() / b.height } })

        // The flipper is looked up once; its displayedChild changes only through updates applied
        // onto this same shown view.
        val flipper = shadowOf(manager).getViewFor(62).findViewById<AdapterViewFlipper>(R.id.avf)
        shadowOf(manager).getViewFor(62).findViewById<View>(R.id.iv_next).performClick()
        // The arrow's tap only records an intent; dispatch runs the action screen that turns the
        // slide.
        dispatch(shadowOf(app).nextStartedActivity)
        assertEquals(1, flipper.displayedChild)
        shadowOf(manager).getViewFor(62).findViewById<View>(R.id.iv_prev).performClick()
        dispatch(shadowOf(app).nextStartedActivity)
        assertEquals(0, flipper.displayedChild)

        // editing without changes keeps the corners: 10 px of the shorter sides 40, 30 and 30
        val stored = offMain { WidgetRepository().loadWidgetDetails(62) }!!
        // Radii are stored relative to the shorter side: 10 × 100 / 40 = 25 and 10 × 100 / 30 ≈
        // 33.
        assertEquals(listOf(25, 33, 33), stored.images!!.map { it.radius })
        // The edit screen opens on the stored details and is confirmed at once, so any change in
        // the radii would come from the load and save alone.
        confirm(openToEdit(CarouselWidgetConfigureActivity::class.java, stored))
        assertEquals(listOf(25, 33, 33), offMain { WidgetRepository().loadWidgetDetails(62) }!!.images!!.map { it.radius })
    }

    /** The app's action screen, which a widget's tap opens. */
    private fun dispatch(intent: Intent) {
        // Fails early if the tap was meant for some other activity.
        assertEquals(ActionDispatchActivity::class.java.name, intent.component!!.className)
        Robolectric.buildActivity(ActionDispatchActivity::class.java, intent).setup()
        drain()
    }

    @Test
    fun aMultiBlockGridShowsTheCroppedPictureInBlocksWithTheirActionsAndAnEditKeepsThem() {
        val activity = placeFromPicker<MultiBlockConfigureActivity>(MultiBlockWidget::class.java, 63)
        val form = fragmentOf<MultiBlockWidgetFragment>(activity)
        // A tap on block 0 opens the picture picker.
        form.binding.gridView.performItemClick(null, 0, 0)
        answerPicker(activity, png("grid.png", 300, 200))
        // 3 columns, 2 rows
        form.binding.layoutCol.ibReduce.performClick()
        repeat(2) { form.binding.layoutRow.ibReduce.performClick() }
        // the middle 200 x 200 of the picture
        form.binding.btnCrop.performClick()
        drain()
        val cropper = activity.supportFragmentManager.fragments.filterIsInstance<ImageCropperFragment>().single()
        cropper.binding.rbFree.performClick()
        // After 1:1 is picked, the crop is the largest centred square of the 300 by 200 picture:
        // 200 by 200, starting at x = (300 − 200) / 2 = 50.
        cropper.binding.rbOneToOne.performClick()
        cropper.binding.btnConfirm.performClick()
        drain()
        // block 4 shows another picture when tapped
        form.binding.btnAddEvent.performClick()
        form.binding.gridView.performItemClick(null, 4, 4)
        drain()
        // Entry 4 of the action dialog, for block 4, which the picker then answers with the other
        // picture.
        shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).clickOnItem(4)
        answerPicker(activity, png("other.png", 10, 10))
        // Event mode is left before confirming, as a user would.
        form.binding.btnExitEventMode.performClick()
        confirm(activity)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)

        val stored = offMain { WidgetWithActionsStore().getMultiBlockWidgetWithDetails(63) }!!
        // The crop from the cropper above, kept in picture coordinates.
        assertEquals(Rect(50, 0, 250, 200), stored.cropRect)
        checkGrid(63)

        // editing without changes keeps the crop, the grid and the block's action
        val edit = openToEdit(MultiBlockConfigureActivity::class.java, stored)
        confirm(edit)
        assertEquals(Activity.RESULT_OK, shadowOf(edit).resultCode)
        val kept = offMain { WidgetWithActionsStore().getMultiBlockWidgetWithDetails(63) }!!
        assertEquals(Rect(50, 0, 250, 200), kept.cropRect)
        // The action set on block 4 must come back unchanged after a save with no edits.
        assertEquals(stored.actions, kept.actions)
        checkGrid(63)
    }

    /** 6 blocks of 66 x 100 cut from the crop; a tap on block 4 sends its action to the app. */
    private fun checkGrid(id: Int) {
        // Blocks are cut from the 200 by 200 crop into 3 columns and 2 rows: 200 / 3 = 66 wide
        // after integer division, 200 / 2 = 100 high.
        val blocks = items(id, R.id.gv)
        assertEquals(List(6) { 66 to 100 }, blocks.map { bitmapOf(it).let { b -> b.width to b.height } })
        // the host's grid holds the blocks as its children
        val grid = shadowOf(manager).getViewFor(id).findViewById<GridView>(R.id.gv)
        blocks.forEach {
            // The applied items are not children of the grid, so each is added through the grid's
            // addViewInLayout at the end (index -1); a block's fill-in intent is only used on a
            // tap when the block sits inside the collection view.
            ReflectionHelpers.callInstanceMethod<Boolean>(grid, "addViewInLayout", ClassParameter.from(View::class.java, it),
                ClassParameter.from(Int::class.javaPrimitiveType, -1), ClassParameter.from(ViewGroup.LayoutParams::class.java, AbsListView.LayoutParams(66, 100)))
        }
        // Earlier intents are cleared, so the next started activity can only come from the taps
        // below.
        forgetStartedActivities()
        blocks[4].findViewById<View>(R.id.iv).performClick()
        val tap = shadowOf(app).nextStartedActivity
        assertEquals(ActionDispatchActivity::class.java.name, tap.component!!.className)
        // The intent carries the stored WidgetAction under "action", with the type that block 4
        // was given.
        assertEquals(8, tap.getParcelableExtra<WidgetAction>("action")!!.type)
        blocks[3].findViewById<View>(R.id.iv).performClick()
        // Block 3 has no action, so its tap starts nothing.
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
