/*
 * Shows one stored image, the other stored copies with the same md5, and every widget that
 * references that md5, all in a two-column grid. A bottom-sheet editor for alpha, corner radius,
 * rotation and shape opens from the ImageDetailsDelegate callback. Edits are written back and
 * saved only when the sheet is hidden. onPrepare must read the image argument first; setupViews
 * then wires the toolbars, adapter and sheet, and setupListeners triggers the first
 * refreshInternal. refreshInternal, the sheet's delete button and the clear menu all rebuild from
 * collectWidgets and groupWidgets, and the activity finishes with RESULT_OK once no copy is left.
 */
package me.sysavan.widgetx.ui.resource

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.SeekBar
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.GridLayoutManager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import app.adapter.EmptyViewAdapter
import app.adapter.ImageCardAdapter
import app.adapter.ImageDetailsDelegate
import app.adapter.LabelAdapter
import app.adapters.WidgetAdapterFactory
import app.entity.WidgetImage
import app.io.ImageLoader
import app.layout.LayoutManagers
import app.seekbar.SeekBarListener
import app.util.booleanToInt
import app.util.error
import app.util.isOne
import app.util.toAlphaFloat
import app.util.toFileUri
import app.util.toPercent
import app.view.gone
import app.view.visible
import app.widget3.WidgetRepository2 as ElementWidgetRepository
import app.widget3.WidgetRepository3 as FakeIconWidgetRepository
import app.widget3.ImageRepository
import app.widget3.WidgetRecordRepository
import app.widget3.WidgetRepository
import app.widget3.WidgetStore
import app.widget3.WidgetWithActionsStore
import app.widget4.CarouselWidgetWrapper
import app.widget4.ElementWidgetWrapper
import app.widget4.FakeIconWidgetWrapper
import app.widget4.GifWidgetWrapper
import app.widget4.ImageItemWrapper
import app.widget4.ImageWidgetGroup
import app.widget4.ImageWidgetWrapper
import app.widget4.MultiBlockWidgetWrapper
import app.widget4.WidgetWrapper
import me.sysavan.widgetx.view.WidgetBitmapDrawable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.sysavan.base.BaseFragment
import me.sysavan.base.adapter.RecyclerAdapter
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.FragmentImageViewBinding
import me.sysavan.widgetx.ui.common.photoview.OriginImageViewActivity
import app.ui.BackPressHandler as BackCallback
import async.SimpleAsync
import java.io.File
import kotlin.math.min

/**
 * Acts as the host activity's back handler and as the main toolbar's menu listener.
 */
class ImageViewFragment : BaseFragment<ImageViewActivity, FragmentImageViewBinding>(),
    BackCallback, Toolbar.OnMenuItemClickListener {

    companion object {
        /**
         * Bundle key that newInstance writes and onPrepare reads back as a Parcelable WidgetImage.
         */
        const val ARG_IMAGE = "image"

        @JvmStatic
        fun newInstance(image: WidgetImage): ImageViewFragment {
            val fragment = ImageViewFragment()
            val bundle = Bundle()
            bundle.putParcelable(ARG_IMAGE, image)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Assigned in setupViews; onBackPressed and the adapter callbacks read it, so they must not
     * run before setupViews.
     */
    private lateinit var sheetBehavior: BottomSheetBehavior<NestedScrollView>
    /**
     * The image this screen is about, set from the fragment argument; refreshInternal and the
     * clear menu use its md5 and originPath.
     */
    private lateinit var image: WidgetImage
    /**
     * The copy last opened in the bottom sheet; the sheet's hide callback copies control values
     * into it and saves it.
     */
    private var selectedImage: WidgetImage? = null

    /**
     * With the sheet hidden, returns false so the host handles back; otherwise it closes the
     * sheet, re-adds itself through addBackCallback and consumes the press.
     */
    override fun onBackPressed(): Boolean = when {
        sheetBehavior.state == BottomSheetBehavior.STATE_HIDDEN -> false
        else -> {
            sheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
            hostActivity.addBackCallback(this)
            true
        }
    }

    /**
     * Created on first access, which is the assignment in setupViews; delegates are registered for
     * detail items, image cards, labels and empty items.
     */
    private val adapter: RecyclerAdapter by lazy {
        WidgetAdapterFactory.createAdapter(hostActivity).apply {
            // Opens the sheet and loads the tapped copy's stored settings into the preview and
            // controls; every listener is replaced on each tap, so it acts on the current copy.
            register(ImageDetailsDelegate { model ->
                sheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
                val widgetImage = model.image
                widgetImage.apply {
                    selectedImage = widgetImage
                    // GIFs load the origin file and skip the radius, shape and rotation setup, so
                    // those controls keep their previous values and listeners.
                    if (model.image.isGif) {
                        ImageLoader.loadPath(binding.iv, originPath.toFileUri())
                    } else {
                        // Uses the edited path when present, else the origin file; the radius
                        // setup waits until the drawable is loaded, because it needs the intrinsic
                        // size.
                        ImageLoader.loadPathWithCallback(binding.iv, (path ?: originPath).toFileUri()) {
                            // The radius slider's maximum is half the shorter side: a 300×200
                            // drawable gives a minimum of 200, so the maximum is 100.
                            val min = min(it.intrinsicWidth, it.intrinsicHeight)
                            val radius = getRadius(min).toInt()
                            binding.iv.radius = radius
                            binding.scRadius.max = min / 2
                            binding.scRadius.progress = radius
                            binding.tvRadius.text = getString(R.string.radius_colon_xx, radius)
                            binding.scRadius.setOnSeekBarChangeListener(object : SeekBarListener() {

                                override fun onProgressChanged(bar: SeekBar?, level: Int, fromUser: Boolean) {
                                    binding.iv.radius = level
                                    binding.tvRadius.text = getString(R.string.radius_colon_xx, binding.scRadius.progress)
                                }
                            })
                        }

                        // Shape is stored as an int flag, and isOne turns it into the
                        // circle/rectangle state.
                        val circle = isCircle.isOne()
                        binding.iv.circle = circle
                        binding.rbCircle.isChecked = circle
                        binding.rbRect.isChecked = !circle
                        // Each radio button acts only when it becomes checked, so the unchecking
                        // callback on the other button changes nothing.
                        binding.rbCircle.setOnCheckedChangeListener { _, isChecked -> if (isChecked) binding.iv.circle = isChecked }
                        binding.rbRect.setOnCheckedChangeListener { _, isChecked -> if (isChecked) binding.iv.circle = !isChecked }
                        binding.iv.degrees = rotation
                        binding.tvRotation.text = getString(R.string.rotate_xx, rotation)
                        binding.scRotation.progress = rotation
                        binding.scRotation.setOnSeekBarChangeListener(object : SeekBarListener() {

                            override fun onProgressChanged(bar: SeekBar?, level: Int, fromUser: Boolean) {
                                binding.iv.degrees = level
                                binding.tvRotation.text = getString(R.string.rotate_xx, binding.scRotation.progress)
                            }
                        })
                    }

                    // Deletes the edited file and this copy's record off the main thread, then
                    // looks up the copies that still share the md5; a null md5 yields an empty
                    // list.
                    binding.btnDelete.setOnClickListener {
                        SimpleAsync(hostActivity) {
                            val file = File(path.toString())
                            if (file.exists()) {
                                file.delete()
                            }
                            ImageRepository().deleteImage(widgetImage)
                            val repository = ImageRepository()
                            val md5 = widgetImage.md5
                            if (md5 != null) {
                                repository.findImagesByMd5(md5)
                            } else {
                                emptyList()
                            }
                        }.postResultSafely {
                            // With no copies left, the origin file is removed too and the activity
                            // finishes with RESULT_OK; otherwise the list is rebuilt and the sheet
                            // closed.
                            if (it.isEmpty()) {
                                val originFile = File(originPath.toString())
                                if (originFile.exists()) {
                                    originFile.delete()
                                }
                                hostActivity.setResult(Activity.RESULT_OK)
                                hostActivity.finish()
                            } else {
                                refreshInternal()
                                sheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
                            }
                        }.setErrorHandler {
                        }
                    }
                    // Delete is offered only for a copy that no widget uses.
                    binding.btnDelete.visibility = if (model.widgets.isEmpty()) View.VISIBLE else View.GONE
                    // alpha is stored as an int that toAlphaFloat converts for the view; the
                    // slider and label use the raw int.
                    binding.iv.alpha = alpha.toAlphaFloat()
                    binding.scAlpha.progress = alpha
                    binding.tvAlpha.text = getString(R.string.alpha_colon_xx, alpha)
                    binding.scAlpha.setOnSeekBarChangeListener(object : SeekBarListener() {

                        override fun onProgressChanged(bar: SeekBar?, level: Int, fromUser: Boolean) {
                            binding.iv.alpha = level.toAlphaFloat()
                            binding.tvAlpha.text = getString(R.string.alpha_colon_xx, binding.scAlpha.progress)
                        }
                    })
                    binding.toolbarImage.title = getString(R.string.image_xx, alias)
                }
            })
            // Tapping a widget card opens that widget's origin image full screen.
            register(ImageCardAdapter { widget, _, _ ->
                OriginImageViewActivity.start(hostActivity, widget.originPath.toFileUri())
            })
            register(LabelAdapter { })
            register(EmptyViewAdapter())
        }
    }

    /**
     * Builds the list off the main thread in a fixed order: source image, duplicate header,
     * groups, filler, related-widgets header, widgets. onDone runs only after the models are set
     * successfully.
     */
    private fun refreshInternal(onDone: () -> Unit = {}) {
        SimpleAsync(hostActivity) {
            val widgets = collectWidgets(image.md5)
            val groups = groupWidgets(image.md5, widgets)
            // Pads an odd number of groups to an even count: three groups at positions 2–4 get one
            // filler at 5, so the header at 6 begins a fresh row.
            val placeholderCount = groups.size % 2
            listOf(
                listOf(image), // 原图
                listOf(getString(R.string.duplicate) + " (${groups.size})"), // 重复
                groups, // 重复图片组
                List(placeholderCount) { }, // 占位图片
                listOf(getString(R.string.related_widgets) + " (${widgets.size})"), // 相关小部件
                widgets // 相关小部件
            ).flatten()
        }.postResultSafely {
            // A new two-column grid is set on every refresh, with a span lookup tied to this
            // result list.
            binding.recyclerView.layoutManager = LayoutManagers.newGrid(hostActivity, 2).apply {
                spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {

                    override fun getSpanSize(position: Int): Int {
                        // Position 0 (the source image) and every String header span the full
                        // width; any other item takes one column.
                        return if (position == 0 || it[position] is String) {
                            spanCount
                        } else {
                            1
                        }
                    }
                }
            }
            adapter.setModels(it)
            onDone()
        }.setErrorHandler {
            // The toast is shown only while the fragment still has a context; the error is logged
            // either way.
            context?.run {
                showToast(getString(R.string.error_xx, it.message))
            }
            error(this@ImageViewFragment, it.message, it)
        }
    }

    override fun setupListeners(savedInstanceState: Bundle?) {
        // The postponed enter transition starts only after the first list has been bound.
        refreshInternal {
            hostActivity.supportStartPostponedEnterTransition()
        }
    }

    override fun onPrepare(savedInstanceState: Bundle?) {
        super.onPrepare(savedInstanceState)
        // If the argument is absent, image stays unassigned and later reads of it throw.
        image = getArgument<WidgetImage>(ARG_IMAGE) ?: return
    }

    override fun getLayoutId(): Int = R.layout.fragment_image_view

    override fun setupViews(savedInstanceState: Bundle?) {
        binding.toolbar.setNavigationOnClickListener {
            hostActivity.finish()
        }
        binding.toolbar.inflateMenu(R.menu.menu_image_view)
        binding.toolbar.setOnMenuItemClickListener(this)
        binding.toolbarImage.setNavigationOnClickListener {
            sheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
        }
        binding.recyclerView.adapter = adapter
        // The sheet starts hidden, so the image toolbar is hidden until the sheet opens.
        sheetBehavior = BottomSheetBehavior.from(binding.svImageView)
        sheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
        sheetBehavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {

            override fun onStateChanged(bottomSheet: View, newState: Int) {
                when (newState) {
                    // On hide, each control is compared with selectedImage, only differing fields
                    // are copied in, and a save plus refresh runs only if something changed.
                    BottomSheetBehavior.STATE_HIDDEN -> {
                        binding.toolbarImage.gone()
                        selectedImage?.run selected@{
                            var changed = false
                            if (binding.scAlpha.progress != alpha) {
                                alpha = binding.scAlpha.progress
                                changed = true
                            }
                            (binding.iv.drawable as? WidgetBitmapDrawable)?.run {
                                // The slider holds pixels, while the image stores radius as a
                                // percentage of the drawable's minimum size, converted by
                                // toPercent.
                                val radius = getMinSize().toPercent(binding.scRadius.progress)
                                if (radius != this@selected.radius) {
                                    this@selected.radius = radius
                                    changed = true
                                }
                            }
                            // Rotation and shape count only when their controls are visible.
                            if (binding.scRotation.visibility == View.VISIBLE) {
                                if (binding.scRotation.progress != this@selected.rotation) {
                                    this@selected.rotation = binding.scRotation.progress
                                    changed = true
                                }
                            }
                            if (binding.rgShape.visibility == View.VISIBLE) {
                                if (binding.rbCircle.isChecked != isCircle.isOne()) {
                                    isCircle = binding.rbCircle.isChecked.booleanToInt()
                                    changed = true
                                }
                            }
                            if (changed) {
                                // Saves on a background thread, then rebuilds the list so the
                                // cards show the new values.
                                SimpleAsync(hostActivity) {
                                    ImageRepository().saveImage(this@selected)
                                }.postResult {
                                    refreshInternal()
                                }
                            }
                        }
                    }

                    else -> binding.toolbarImage.visible()
                }
            }

            // At slideOffset 1 (expanded) the image toolbar is opaque and the app bar sits at 0;
            // at 0 the toolbar is transparent and the app bar is shifted up by its own height.
            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                binding.toolbarImage.alpha = slideOffset
                binding.appBar.translationY = (slideOffset - 1) * binding.appBar.height
            }
        })
    }

    /**
     * Removes every copy with no referencing widget, files and records alike, on the IO
     * dispatcher, then refreshes back on the main thread.
     */
    override fun onMenuItemClick(item: MenuItem?): Boolean {
        if (item?.itemId == R.id.menu_clear_image) {
            GlobalScope.launch(Dispatchers.Main) {
                val isAllDeleted = withContext(Dispatchers.IO) {
                    val widgets = collectWidgets(image.md5)
                    val groups = groupWidgets(image.md5, widgets)
                    val imageToDrop = groups.filter { it.widgets.isEmpty() }.map { it.image }
                    imageToDrop.forEach {
                        val file = File(it.path.toString())
                        if (file.exists()) {
                            file.delete()
                        }
                    }
                    imageToDrop.forEach { ImageRepository().deleteImage(it) }
                    // True when every group was dropped, including zero groups: a null md5 gives
                    // no groups, so 0 == 0 still leads to the delete-origin prompt.
                    imageToDrop.size == groups.size
                }
                // Stops if the fragment detached while the IO work ran.
                val context = context ?: return@launch
                refreshInternal()
                if (isAllDeleted) {
                    // Deleting the origin file is left to the user's confirmation; confirming
                    // finishes with RESULT_OK.
                    AlertDialog.Builder(context)
                        .setMessage(R.string.delete_origin_image_message)
                        .setPositiveButton(R.string.delete) { _, _ ->
                            val file = File(image.originPath.toString())
                            if (file.exists()) {
                                file.delete()
                            }
                            hostActivity.setResult(Activity.RESULT_OK)
                            hostActivity.finish()
                        }
                        .setNegativeButton(R.string.cancel, null).show()
                }
            }
        }
        // Reports every menu item as handled, whether or not it matched.
        return true
    }

    /**
     * Gathers widgets of six kinds that reference the md5, wraps each in a WidgetWrapper and sorts
     * them by getModifyTime, oldest first; a null md5 yields an empty list.
     */
    private fun collectWidgets(md5: String?): List<WidgetWrapper<*>> {
        if (md5 == null) {
            return emptyList()
        }
        val imageWidgets = WidgetStore().getImageWidgetsByMd5(md5).map {
            // Records whose imageType is 2 are wrapped as ImageItemWrapper, and all others as
            // ImageWidgetWrapper.
            if (it.imageType == 2) ImageItemWrapper(it) else ImageWidgetWrapper(it)
        }
        val gifWidget = WidgetRecordRepository().listRecordsByMd5(md5).map { GifWidgetWrapper(it) }
        val carouselWidgets = WidgetRepository().loadWidgetsByMd5(md5).map { CarouselWidgetWrapper(it) }
        val multiBlockWidgets = WidgetWithActionsStore().getMultiBlockWidgetsByMd5(md5).map { MultiBlockWidgetWrapper(it) }
        val elementWidgets = ElementWidgetRepository().findWidgetsByMd5(md5).map { ElementWidgetWrapper(it) }
        val iconWidgets = FakeIconWidgetRepository().listWidgetsByMd5(md5).map { FakeIconWidgetWrapper(it) }
        return listOf(
            imageWidgets,
            gifWidget,
            carouselWidgets,
            multiBlockWidgets,
            elementWidgets,
            iconWidgets
        ).flatten().sortedBy { it.getModifyTime() }
    }

    /**
     * Pairs each stored copy with the md5 with the widgets whose containsImage accepts it; a copy
     * with an empty widget list is what delete and the clear menu may remove.
     */
    private fun groupWidgets(md5: String?, widgets: List<WidgetWrapper<*>>): List<ImageWidgetGroup> {
        return if (md5 == null) {
            emptyList()
        } else {
            ImageRepository().findImagesByMd5(md5).map { image ->
                ImageWidgetGroup(image, widgets.filter { it.containsImage(image) })
            }
        }
    }
}
