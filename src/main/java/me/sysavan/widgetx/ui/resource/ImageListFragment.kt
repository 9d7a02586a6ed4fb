/*
 * Shows the stored images in a grid where the user can sort, open and delete them. loadImages
 * reads the images off the main thread, sorts them by a saved preference and keeps one image per
 * md5. It then appends the paths of origin-directory files whose names match no image's md5, and
 * posts the mixed list to the adapter. Loading runs on setup, on an OK result for request code 11,
 * on a ReloadEvent that asks for it, and on refresh(). clearImage uses loadWidgets and
 * matchWidgets to delete the selected images that no widget uses, then tells the parent fragment,
 * which must implement ParentCallback.
 */
package me.sysavan.widgetx.ui.resource

import app.adapter.EmptyStateAdapter
import app.adapter.GridImageAdapter
import app.adapter.GridImageDelegate
import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.text.SpannableStringBuilder
import androidx.core.app.ActivityOptionsCompat
import async.SimpleAsync
import app.entity.WidgetImage
import app.event.EventBusHelper
import app.event.ReloadEvent
import app.layout.LayoutManagers
import me.sysavan.base.BaseFragment
import me.sysavan.base.adapter.RecyclerAdapter
import me.sysavan.base.databinding.FragmentListBinding
import me.sysavan.widgetx.MainActivity
import me.sysavan.widgetx.R
import me.sysavan.widgetx.ui.common.photoview.OriginImageViewActivity
import app.widget4.CarouselWidgetWrapper
import app.widget4.DialogInfo
import app.widget4.ElementWidgetWrapper
import app.widget4.FakeIconWidgetWrapper
import app.widget4.GifWidgetWrapper
import app.widget4.ImageItemWrapper
import app.widget4.ImageWidgetGroup
import app.widget4.ImageWidgetWrapper
import app.widget4.MultiBlockWidgetWrapper
import app.widget4.WidgetWrapper
import app.prefs.getInt
import org.greenrobot.eventbus.Subscribe
import app.widget3.ImageRepository
import app.widget3.WidgetRecordRepository
import app.widget3.WidgetRepository
import app.widget3.WidgetRepository2
import app.widget3.WidgetRepository3
import app.widget3.WidgetStore
import app.widget3.WidgetWithActionsStore
import app.util.FileStore
import app.util.error
import app.util.selectIfTrue
import java.io.File
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ImageListFragment : BaseFragment<MainActivity, FragmentListBinding>() {
    /**
     * Holds both WidgetImage models and String file paths; the delegates registered in init and
     * the empty binder set in setupViews draw them.
     */
    private val adapter = RecyclerAdapter()

    /**
     * Must be implemented by the parent fragment; requireParentCallback throws when it is not.
     */
    interface ParentCallback {
        fun setEditMode(editable: Boolean)
        fun notifyDataChanged()
    }

    fun loadImages() {
        // A hidden or detached fragment skips loading entirely, so a later refresh, event or
        // activity result has to trigger it again.
        if (!isAdded || isHidden) {
            return
        }
        SimpleAsync(hostActivity) {
            val allImages = WidgetStore().getOriginImages()

            // Values 0 to 3 pick creation or modification time, newest or oldest first; any other
            // value falls back to creation time newest first, the same order as 0.
            val values = when (getInt("resource_sort_type", 0)) {
                0 -> allImages.sortedWith(CreateTimeDescComparator())
                1 -> allImages.sortedWith(CreateTimeAscComparator())
                2 -> allImages.sortedWith(ModifyTimeDescComparator())
                3 -> allImages.sortedWith(ModifyTimeAscComparator())
                else -> allImages.sortedWith(FallbackCreateTimeDescComparator())
            }
            // Keeps the first image per md5 in sorted order; for example, when sorting newest
            // first, the newest copy stands for its md5. All null md5 values share one key, so
            // only the first image with a null md5 survives.
            val mergeList = mutableListOf<WidgetImage>()
            val set = mutableSetOf<String?>()
            for (value in values) {
                if (set.add(value.md5)) {
                    mergeList.add(value)
                }
            }

            // Built from every image, not just the deduplicated ones, so a file named after any
            // known md5 is left out. When listFiles returns null, such as for a missing directory,
            // the list becomes empty.
            val md5List = allImages.mapNotNull { it.md5 }.toSet()
            // 原图目录中未被任何图片引用的文件
            val originList = FileStore.getOriginDir(hostActivity).listFiles { _: File, s2: String ->
                !md5List.contains(s2)
            }?.map { it.path }.orEmpty()

            mergeList + originList
        }.postResultSafely {
            // Fewer than 3 items give max(size, 1) columns: 0 items give 1 and 2 items give 2.
            // Otherwise the saved picture_grid_count is the candidate, with 3 as its default.
            val spanCount = selectIfTrue(it.size < 3, max(it.size, 1), getInt("picture_grid_count", 3))
            binding.recyclerView.layoutManager = LayoutManagers.newGrid(hostActivity, spanCount)
            adapter.setModels(it)
        }.setErrorHandler {
            error(it.message, it)
        }
    }

    override fun setupListeners(savedInstanceState: Bundle?) {
        super.setupListeners(savedInstanceState)
        loadImages()
    }

    override fun setupViews(savedInstanceState: Bundle?) {
        adapter.setEmptyBinder(
            EmptyStateAdapter(
                DialogInfo(
                    R.drawable.ic_svg_no_images,
                    SpannableStringBuilder(getString(R.string.image_list_empty_message)),
                    null
                )
            )
        )

        adapter.setSelectionMode(2)
        binding.recyclerView.adapter = adapter
        // Adds a listener each time setupViews runs; a result for request code 11 with RESULT_OK
        // reloads the grid.
        hostActivity.activityResultListeners.add { requestCode, resultCode, data ->
            if (requestCode == 11 && resultCode == Activity.RESULT_OK) {
                loadImages()
            }
        }

    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Registration lasts from attach to detach, so onEvent can fire only while the fragment is
        // attached.
        EventBusHelper.register(this)
    }

    override fun onDetach() {
        super.onDetach()
        EventBusHelper.unregister(this)
    }

    @Subscribe
    fun onEvent(event: ReloadEvent) {
        if (event.needsReload()) {
            loadImages()
        }
    }

    /**
     * 删除选中的图片
     */
    fun clearImage() {
        // The progress dialog is dismissed on both the success path and the error path below.
        showProgress(getString(R.string.waiting))
        GlobalScope.launch(Dispatchers.Main) {
            try {
                // Yields the number of selected images where at least one copy sharing the md5 is
                // still used by a widget. That copy, and with it the original file, is kept.
                val dontDeleteCount = withContext(Dispatchers.IO) {
                    var dontDeleteCount = 0
                    // Only WidgetImage selections are handled; selected String paths are ignored.
                    val selectedItems = adapter.selectedItems.filterIsInstance<WidgetImage>()
                    for (item in selectedItems) {
                        val loadWidgets = loadWidgets(item.md5)
                        val matchedWidgets = matchWidgets(item.md5, loadWidgets)
                        // A copy is deleted only when its group has no widgets; its file is
                        // removed first, then its repository record.
                        val giveDelete = matchedWidgets
                            .filter { it.widgets.isEmpty() }
                            .map { it.image }
                        for (image in giveDelete) {
                            File(image.path.toString()).run {
                                if (exists()) {
                                    delete()
                                }
                            }
                        }
                        giveDelete.forEach { ImageRepository().deleteImage(it) }
                        // 同md5的图片都已删除时，连原图一起删除
                        if (giveDelete.size == matchedWidgets.size) {
                            File(item.originPath.toString()).run {
                                if (exists()) {
                                    delete()
                                }
                            }
                        } else {
                            dontDeleteCount++
                        }
                    }
                    dontDeleteCount
                }
                dismissProgress()
                // The parent is told to refresh instead of this fragment reloading itself.
                requireParentCallback().notifyDataChanged()
                if (dontDeleteCount > 0) {
                    showToast(getString(R.string.x_were_kept, dontDeleteCount))
                }
            } catch (e: Exception) {
                dismissProgress()
                // Skips the toast when the fragment has no context.
                if (context == null) {
                    return@launch
                }
                showToast(e.message.toString())
            }
        }
    }

    /**
     * 从外面获取接口
     */
    private fun requireParentCallback(): ParentCallback {
        // Throws a RuntimeException with no message when there is no parent fragment or it does
        // not implement ParentCallback.
        return parentFragment as? ParentCallback ?: throw RuntimeException()
    }

    /**
     * compareValues puts null before any time. The ascending comparators therefore list null times
     * first, and the descending ones, which swap the arguments, list them last.
     */
    private class ModifyTimeAscComparator : Comparator<WidgetImage> {
        override fun compare(o1: WidgetImage, o2: WidgetImage): Int = compareValues(o1.modifyTime, o2.modifyTime)
    }

    private class CreateTimeAscComparator : Comparator<WidgetImage> {
        override fun compare(o1: WidgetImage, o2: WidgetImage): Int = compareValues(o1.createTime, o2.createTime)
    }

    private class ModifyTimeDescComparator : Comparator<WidgetImage> {
        override fun compare(o1: WidgetImage, o2: WidgetImage): Int = compareValues(o2.modifyTime, o1.modifyTime)
    }

    private class CreateTimeDescComparator : Comparator<WidgetImage> {
        override fun compare(o1: WidgetImage, o2: WidgetImage): Int = compareValues(o2.createTime, o1.createTime)
    }

    /**
     * Orders exactly like CreateTimeDescComparator; it is used for sort values outside 0 to 3.
     */
    private class FallbackCreateTimeDescComparator : Comparator<WidgetImage> {
        override fun compare(o1: WidgetImage, o2: WidgetImage): Int = compareValues(o2.createTime, o1.createTime)
    }

    fun refresh() {
        // Leaves selection mode before reloading, so stale selections are not carried over.
        adapter.setSelecting(false)
        loadImages()
    }

    init {
        adapter.setHasStableIds(true)
        // The first callback asks the parent to enter edit mode. The second opens
        // ImageViewActivity with a shared-element transition whose name is the image's md5.
        adapter.register(GridImageDelegate({
            requireParentCallback().setEditMode(true)
        }, { image, iv, _ ->
            val options = ActivityOptionsCompat
                .makeSceneTransitionAnimation(hostActivity, androidx.core.util.Pair.create(iv, image.md5))
                .toBundle()
            ImageViewActivity.launchWithImage(image, hostActivity, options)
        }))
        // Path items open the file directly in OriginImageViewActivity.
        adapter.register(GridImageAdapter { path, _, _ ->
            OriginImageViewActivity.start(hostActivity, path, true)
        })
    }

    /**
     * 单个图片对应的widget
     */
    fun matchWidgets(md5: String?, widgets: List<WidgetWrapper<*>>): List<ImageWidgetGroup> {
        // Returns one group for each stored image with this md5, holding the given widgets whose
        // containsImage accepts that image; the group's widget list may be empty.
        md5 ?: return emptyList()
        val images = ImageRepository().findImagesByMd5(md5)
        return images.map { image ->
            ImageWidgetGroup(image, widgets.filter { it.containsImage(image) })
        }
    }

    /**
     * Gathers widgets from six stores that reference the md5 and wraps each in the wrapper for its
     * kind. A null md5 gives an empty list.
     */
    fun loadWidgets(md5: String?): List<WidgetWrapper<*>> {
        md5 ?: return emptyList()
        val widgetImages =
            WidgetStore().getImageWidgetsByMd5(md5)
                .map {
                    // Image type 2 gets ImageItemWrapper; every other type gets
                    // ImageWidgetWrapper.
                    if (it.imageType == 2) {
                        ImageItemWrapper(it)
                    } else {
                        ImageWidgetWrapper(it)
                    }
                }

        val widgetRecords =
            WidgetRecordRepository()
                .listRecordsByMd5(md5)
                .map {
                    GifWidgetWrapper(it)
                }

        val widgetWrappers =
            WidgetRepository()
                .loadWidgetsByMd5(md5)
                .map {
                    CarouselWidgetWrapper(it)
                }

        val widgets =
            WidgetWithActionsStore()
                .getMultiBlockWidgetsByMd5(md5)
                .map {
                    MultiBlockWidgetWrapper(it)
                }

        val widgetRelations =
            WidgetRepository2()
                .findWidgetsByMd5(md5)
                .map {
                    ElementWidgetWrapper(it)
                }

        val records =
            WidgetRepository3()
                .listWidgetsByMd5(md5)
                .map {
                    FakeIconWidgetWrapper(it)
                }

        // The six lists are merged and sorted by modification time, oldest first, with null times
        // first.
        return listOf(widgetImages, widgetRecords, widgetWrappers, widgets, widgetRelations, records)
            .flatten()
            .sortedWith(WidgetOrderComparator())
    }

    private class WidgetOrderComparator : Comparator<WidgetWrapper<*>> {
        override fun compare(o1: WidgetWrapper<*>, o2: WidgetWrapper<*>): Int {
            return compareValues(o1.getModifyTime(), o2.getModifyTime())
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_list
    }

    /**
     * Only calls the superclass; it adds no cleanup.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * Takes no arguments, so the fragment needs no Bundle.
         */
        fun newInstance(): ImageListFragment {
            return ImageListFragment()
        }
    }
}
