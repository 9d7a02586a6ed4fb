/*
 * Backs the editing screen for a carousel home-screen widget, which shows a list of pictures with
 * optional per-picture titles and tap actions. One `images` list is shared by reference with the
 * large preview adapter and the drag callback, and is later assigned to the thumbnail adapter.
 * Every edit mutates that list and then notifies the adapters. The thumbnail adapter's
 * `selectedPosition` decides which picture the title field, event buttons and `viewFlipper` refer
 * to. Saved entities are loaded into `images` when editing, and on confirm the list is turned into
 * stored image records, actions and titles.
 */
package me.sysavan.widgetx.widget.carousel.fragments

import me.sysavan.widgetx.widget.BackgroundSetup
import app.adapters.CarouselPreviewAdapter
import app.analytics.UmengAnalytics as AnalyticsTracker
import android.appwidget.AppWidgetManager
import android.content.DialogInterface
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.BaseAdapter
import android.widget.CompoundButton
import android.widget.SeekBar
import androidx.core.net.toUri
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import async.SimpleAsync
import com.zhihu.matisse.MimeType
import app.creator.WidgetCreator as CancelListener
import app.widget3.WidgetRepository
import app.widget.dialog.DialogHelper
import app.entity.CarouselWidgetEntity
import app.entity.WidgetImage
import app.layout.LayoutManagers
import me.sysavan.base.common.CommonDialogFragment
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.FragmentCarouselWidgetBinding
import me.sysavan.widgetx.ui.common.adapters.ThumbnailAdapter
import me.sysavan.widgetx.ui.common.fragments.TextEditDialog
import me.sysavan.widgetx.widget.BaseWidgetFragment
import me.sysavan.widgetx.widget.carousel.CarouselWidget
import app.model.ImageProperty
import app.progresspanel.ProgressPanel as ProgressPanelView
import app.prefs.putInt2
import app.seekbar.SeekBarListener
import app.io.DeviceInfo
import app.io.HashUtils
import app.io.ImageLoader
import app.util.CacheUtils
import app.util.argbToHex
import app.util.booleanToInt
import app.util.getDescriptionText
import app.util.isShowNextAction
import app.util.isViewImageAction
import app.util.isViewOriginAction
import app.util.toArrayList
import app.util.toFileUri
import app.util.toPercent
import java.io.File
import java.util.Collections
import kotlin.math.min
import kotlin.math.roundToInt

class CarouselWidgetFragment : BaseWidgetFragment<FragmentCarouselWidgetBinding>(),
    CancelListener {

    companion object Factory {

        /**
         * 根据 id 新建实例
         */
        @JvmStatic
        fun newInstance(appWidgetId: Int): CarouselWidgetFragment {
            // Only the widget id goes into the arguments bundle, under the key "appWidgetId"; the
            // base fragment is expected to read it from there as `widgetId`.
            return CarouselWidgetFragment().apply {
                arguments = Bundle().apply {
                    putInt("appWidgetId", appWidgetId)
                }
            }
        }

        /**
         * 从数据库进行编辑
         */
        @JvmStatic
        fun newInstance(entity: CarouselWidgetEntity): CarouselWidgetFragment {
            return CarouselWidgetFragment().apply {
                // The entity is held in a plain field rather than in the arguments, so edit mode
                // depends on this instance being the one that is shown.
                this.entity = entity
                arguments = Bundle().apply {
                    // A null `appWidgetId` on the entity is stored as 0.
                    putInt("appWidgetId", entity.appWidgetId ?: 0)
                }
            }
        }

    }

    /**
     * It is non-null only when editing an existing widget. `setupListeners` loads from it, and
     * `processAndSaveWidget` updates it instead of creating a new entity.
     */
    private var entity: CarouselWidgetEntity? = null

    /**
     * This is the single source of truth for the pictures being edited. Adapters and the drag
     * callback hold this same instance, so any change here must be followed by a notify call on
     * the adapters.
     */
    private val images = ArrayList<ImageProperty>()

    private val imageAdapter = CarouselPreviewAdapter(images)

    // 标题
    private var titles: ArrayList<String>? = null

    /**
     * Tapping the add cell appends newly picked pictures. Tapping a picture selects it: the title
     * field and flipper follow the position, and the event views refresh without showing the
     * "event added" tip.
     */
    val thumbnailAdapter = ThumbnailAdapter(emptyList()) { position, isAdd ->
        if (isAdd) {
            pickImages()
        } else {
            // 设置缩略图点击事件
            binding.etTitle.setText(images[position].title)
            binding.viewFlipper.displayedChild = position
            refreshEventViews(false)
        }
    }

    override fun getLayoutId() = R.layout.fragment_carousel_widget

    /**
     * The drag callback for the thumbnail strip. Reordering swaps pictures in the shared list, so
     * the preview, the thumbnails and the current selection all stay aligned.
     */
    inner class ItemTouchCallback(
        private val images: List<ImageProperty>,
        private val adapter0: BaseAdapter,
        private val adapter1: ThumbnailAdapter
    ) : ItemTouchHelper.Callback() {

        override fun getMovementFlags(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder
        ): Int {
            // The drag flags allow only left and right movement. The swipe flags are 0, which
            // together with `isItemViewSwipeEnabled` returning false means items can never be
            // swiped away.
            return makeMovementFlags(
                // 只允许左右拖动
                ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT, 0
            )
        }

        override fun isItemViewSwipeEnabled(): Boolean {
            return false
        }

        override fun onMove(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            target: RecyclerView.ViewHolder
        ): Boolean {
            val fromPosition = viewHolder.adapterPosition
            val toPosition = target.adapterPosition
            // The size check keeps a drag onto a position past the pictures, such as the add cell,
            // from swapping out of range. Returning false rejects that move.
            if (fromPosition < images.size && toPosition < images.size) {
                // 交换
                Collections.swap(images, fromPosition, toPosition)
                adapter0.notifyDataSetChanged()
                adapter1.notifyItemMoved(fromPosition, toPosition)

                // The selection follows the swapped picture. For example, with 2 selected, a move
                // from 2 to 3 selects 3; with 3 selected, the same move selects 2. Any other
                // selection is left as is.
                if (adapter1.selectedPosition == fromPosition) {
                    // 如果选中的是 from 项，需要修改和绑定位置
                    adapter1.selectedPosition = toPosition
                } else if (adapter1.selectedPosition == toPosition) {
                    adapter1.selectedPosition = fromPosition
                }
                // 重置
                binding.viewFlipper.displayedChild = thumbnailAdapter.selectedPosition
                refreshEventViews(false)
                AnalyticsTracker.trackEvent(requireContext(), "carousel_widget_drag", "label_carousel_widget")
                return true
            }
            return false
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}
    }

    /**
     * When titles are turned off, the current titles are stashed in `titles` (null becomes "") and
     * every picture's title is set to null. When they are turned back on, each title is restored
     * by index, and "" is used where the stash is shorter or missing. Example: titles ["a", null]
     * are stashed as ["a", ""] and come back as ["a", ""].
     */
    private fun onTitlesToggled(button: CompoundButton, isChecked: Boolean) {
        if (!isChecked) {
            titles = images.map { it.title ?: "" }.toArrayList()
        }
        images.forEachIndexed { index, image ->
            image.title = if (isChecked) {
                titles?.getOrNull(index) ?: ""
            } else {
                null
            }
        }
        binding.layoutTitle.visibility = if (isChecked) View.VISIBLE else View.GONE
        imageAdapter.notifyDataSetChanged()
    }

    private fun onColorClick(view: View) {
        pickFontColor()
    }

    private fun onTitleClick(view: View) {
        // The edited text is written to the picture at the current thumbnail selection, which must
        // be a valid index into the list.
        TextEditDialog.newInstance(binding.etTitle.text.toString()) {
            binding.etTitle.setText(it)
            imageAdapter.images[thumbnailAdapter.selectedPosition].title = it
            imageAdapter.notifyDataSetChanged()
        }.show(requireFragmentManager(), null)
    }

    override fun setupViews(savedInstanceState: Bundle?) {
        // The transition name is the widget id as a string, presumably matching the shared element
        // of the previous screen. After it is set, the postponed enter transition is started.
        ViewCompat.setTransitionName(binding.viewFlipper, widgetId.toString())
        hostActivity.supportStartPostponedEnterTransition()
        binding.layoutPreview.setOnClickListener(::onReplaceClick)
        binding.layoutAlpha.layoutPanel
            .addItemFromResource(
                "property_alpha",
                R.string.alpha_colon,
                255,
                255
            )
            .addChangeListener(object : ProgressPanelView.ValueChangeListener {
                // The value is applied to every picture, not only the selected one, so alpha acts
                // as a carousel-wide setting.
                override fun onValueChanged(value: Int, name: String?, fromUser: Boolean) {
                    images.forEach {
                        it.alpha = value
                    }
                    imageAdapter.notifyDataSetChanged()
                }
            })
        binding.layoutRadius.layoutPanel
            .addItemFromResource(
                "property_radius",
                R.string.radius_colon,
                0,
                200
            )
            .addChangeListener(object : ProgressPanelView.ValueChangeListener {
                // Radius is likewise written to every picture. This panel value is in the same
                // unit that `buildImageItems` later passes to `toPercent`.
                override fun onValueChanged(value: Int, name: String?, fromUser: Boolean) {
                    images.forEach {
                        it.radius = value
                    }
                    imageAdapter.notifyDataSetChanged()
                }
            })
        // The background toggle group is bound so it controls the background of `layoutPreview`.
        BackgroundSetup.bind(requireContext(), binding.background.toggleGroup, binding.layoutPreview)
        binding.btnDelete.setOnClickListener(::onDeleteClick)
        binding.btnAddEvent.setOnClickListener(::onAddEventClick)
        binding.btnClearEvent.setOnClickListener(::onClearEventClick)
        binding.spinnerInterval.adapter = ArrayAdapter(
            hostActivity,
            R.layout.spninner_item_tv,
            resources.getStringArray(R.array.intervals)
        )
        binding.rvThumbnails.layoutManager = LayoutManagers.newHorizontalLinear(hostActivity)
        // 绑定数据
        binding.rvThumbnails.adapter = thumbnailAdapter
        binding.viewFlipper.adapter = imageAdapter

        // This callback receives the same `images` instance as the adapters, which is what makes
        // its swaps visible to them.
        val callback = ItemTouchCallback(images, imageAdapter, thumbnailAdapter)
        // 显示标题
        binding.switchTitle.setOnCheckedChangeListener(::onTitlesToggled)
        // 字体大小
        binding.tvTextSize.text = getString(R.string.text_size_colon_xx, 14)
        // Each change updates the label, persists the size with `putInt2` under
        // "carousel_text_size", and redraws the titles in the preview at that size.
        binding.seekBarTextSize.setOnSeekBarChangeListener(object : SeekBarListener() {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                binding.tvTextSize.text = getString(R.string.text_size_colon_xx, progress)
                putInt2("carousel_text_size", progress)
                imageAdapter.textSize = progress
                imageAdapter.notifyDataSetChanged()
            }
        })
        // 字体颜色
        binding.btnFontColor.setOnClickListener(::onColorClick)
        binding.etTitle.setOnClickListener(::onTitleClick)
        // Attaching the touch helper makes thumbnails draggable, using the rules in
        // `ItemTouchCallback`.
        ItemTouchHelper(callback)
            .attachToRecyclerView(binding.rvThumbnails)
    }

    /**
     * A tap on the preview replaces the selected picture instead of appending; see the
     * positive-position branch of `pickImages`.
     */
    private fun onReplaceClick(view: View) {
        // 替换壁纸，传递当前选择的位置
        pickImages(thumbnailAdapter.selectedPosition)
    }

    private fun onDeleteClick(view: View) {
        removeImage(thumbnailAdapter.selectedPosition)
    }

    private fun onAddEventClick(view: View) {
        addEvent()
    }

    /**
     * 清除当前图片的事件
     */
    private fun onClearEventClick(view: View) {
        // With no pictures, `getCurrentImage` is null and nothing is cleared, but the views still
        // refresh.
        getCurrentImage()?.action = null
        refreshEventViews()
    }

    /**
     * A negative `position` appends the picked pictures. A position of 0 or more replaces the
     * picture there with the picked ones. Example: with [A, B, C] and position 1, picking [X, Y]
     * removes B, inserts X at 1 and Y at 2, giving [A, X, Y, C], and X inherits B's title.
     */
    internal fun pickImages(position: Int = -1) {
        selectImageInternal(
            MimeType.ofImage(),
            10
        ) { uris: List<Uri> ->
            binding.setUris(uris)
            if (position < 0) {
                uris.forEach { uri ->
                    images.add(ImageProperty(uri, order = images.size))
                }
            } else {
                // 删除原本的
                val originImage = images.removeAt(position)
                // 添加在原本的位置
                uris.forEachIndexed { index, uri ->
                    // 如果新增了不止一张，把标题赋值给第一张
                    val title = if (index == 0) originImage.title else null
                    // The `order` given here is provisional; the loop below renumbers every
                    // picture by its final index.
                    images.add(index + position, ImageProperty(uri, order = images.size, title = title))
                }
            }
            // 初始化属性
            images.forEachIndexed { index, image ->
                image.radius = binding.layoutRadius.controller?.value ?: 0
                image.alpha = binding.layoutAlpha.controller?.value ?: 255
                image.order = index
            }
            // After appending, the selection resets to the first picture. After a replace, it
            // stays on the replaced slot, which now holds the first new picture.
            thumbnailAdapter.selectPosition(if (position < 0) 0 else position)
            imageAdapter.images = images
            imageAdapter.notifyDataSetChanged()
            thumbnailAdapter.images = images
            thumbnailAdapter.notifyDataSetChanged()
            // The preview background is decoded off the main thread from the first picture's
            // thumbnail. A failure is only printed, and the old background stays.
            images.firstOrNull()?.let { image ->
                SimpleAsync(requireActivity()) {
                    ImageLoader.fetchThumbnailBitmap(requireActivity(), image.uri)
                }.postResultSafely { bitmap ->
                    binding.layoutPreview.background = BitmapDrawable(resources, bitmap)
                }.setErrorHandler {
                    it.printStackTrace()
                }
            }
            // The `false` argument keeps the "event added" tip and title prompt from appearing
            // just because the selection changed.
            refreshEventViews(false)
        }
    }

    /**
     * 删除图片
     * @param index 要删除的位置
     */
    internal fun removeImage(index: Int) {
        // The picture is removed first. The stashed titles are trimmed only when the index is
        // within their range, so a shorter stash is left alone.
        images.removeAt(index)
        titles?.let {
            if (it.size > index && index >= 0) {
                it.removeAt(index)
            }
        }
        if (images.isEmpty()) {
            // 没有图片了
            binding.setUris(null)
        } else {
            // The selection moves back only when the last picture was removed. Example: with 3
            // pictures, deleting index 2 leaves size 2 and selects 1. Deleting index 0 keeps
            // selection 0, which now shows the former second picture.
            if (index == images.size) {
                // 删除最后一个
                thumbnailAdapter.selectPosition(index - 1)
            }
        }
        // 刷新
        thumbnailAdapter.notifyDataSetChanged()
        imageAdapter.notifyDataSetChanged()
        // 更新预览图选项
        binding.viewFlipper.displayedChild = thumbnailAdapter.selectedPosition
        // 刷新界面状态
        refreshEventViews(false)
    }

    /**
     * This returns null for an empty list. Otherwise it trusts `selectedPosition` to be a valid
     * index.
     */
    private fun getCurrentImage() = if (images.isEmpty()) null else images[thumbnailAdapter.selectedPosition]

    /**
     * The dialog opens with the current action preselected and offers the listed type codes. A
     * null result clears the picture's action, and the result event is tracked only for a non-null
     * choice.
     */
    internal fun addEvent() {
        AnalyticsTracker.trackEvent(requireContext(), "carousel_widget_add_event", "label_carousel_widget")
        showActionTypeDialog(
            getCurrentImage()?.action,
            arrayOf(7, 1, 11, -2, 10007, 8, 2, 3, 5, 6)
        ) {
            getCurrentImage()?.action = it
            refreshEventViews()
            if (it != null) {
                AnalyticsTracker.trackEvent(requireContext(), "carousel_widget_add_event_result", "label_carousel_widget")
            }
        }
    }

    /**
     * The event layout shows only when the selected picture has an action, and the add button
     * reads "replace" in that case. With `applyDescription` true and an action present, a tip is
     * shown and `applyEventDescription` may offer the action's description as the title.
     */
    private fun refreshEventViews(applyDescription: Boolean = true) {
        // 事件按钮按钮状态
        binding.layoutEvent.visibility = if (getCurrentImage()?.action == null) View.GONE else View.VISIBLE
        binding.btnAddEvent.text = if (getCurrentImage()?.action == null) {
            getString(R.string.add_event)
        } else {
            getString(R.string.replace_event)
        }
        binding.tvEventDescription.text = getCurrentImage()?.action?.getDescriptionText(hostActivity)
        if (getCurrentImage()?.action != null && applyDescription) {
            // 提示已经添加
            showTip(getString(R.string.event_is_added))
            applyEventDescription()
        }
    }

    /**
     * 提示用户
     */
    internal fun applyEventDescription() {
        // The three excluded action kinds return early, so they never alter the title.
        getCurrentImage()?.action?.let { action ->
            if (action.isViewImageAction() || action.isShowNextAction() || action.isViewOriginAction()) {
                return
            }
            // Nothing happens unless titles are on and the action has a non-blank description. An
            // empty current title is filled directly. An existing title is replaced only after the
            // confirm dialog calls `applyTitle`.
            if (binding.switchTitle.isChecked) {
                val description = action.description
                if (!description.isNullOrBlank()) {
                    // 当前标题
                    val title = images[thumbnailAdapter.selectedPosition].title
                    if (title.isNullOrBlank()) {
                        images[thumbnailAdapter.selectedPosition].title = description
                        binding.etTitle.setText(description)
                        imageAdapter.notifyDataSetChanged()
                    } else {
                        // 询问是否替换
                        CommonDialogFragment().also {
                            it.setMessage(getString(R.string.change_carousel_title_message, description))
                            it.setNegativeText(getString(R.string.cancel))
                            it.setPositiveText(getString(R.string.confirm))
                            it.setPositiveListener { di: DialogInterface, which: Int ->
                                applyTitle(description, di, which)
                            }
                        }.show(requireFragmentManager(), null)
                    }
                }
            }
        }
    }

    /**
     * Actions are saved as (index, action) pairs, and pictures without an action are left out.
     * Example: actions on pictures 0 and 2 give [(0, a), (2, c)].
     */
    override fun processAndSaveWidget() {
        // 行为
        val actions = images.mapIndexedNotNull { index, image ->
            image.action?.let {
                index to it
            }
        }
        // An existing entity gets the spinner's interval and a new modify time. Otherwise
        // `createEntity` builds one. The interval is the spinner position mapped to milliseconds;
        // for example, position 3 maps to 5 × 60 × 1000 = 300000.
        val currentEntity = entity?.also {
            //  间隔
            it.interval = longArrayOf(
                10 * 1000L,
                30 * 1000L,
                60 * 1000L,
                5 * 60 * 1000L,
                10 * 60 * 1000L,
                30 * 60 * 1000L
            )[binding.spinnerInterval.selectedItemPosition]
                .also { interval ->
                    AnalyticsTracker.trackEventParams(
                        hostActivity, "carousel_widget_interval",
                        mapOf("interval" to interval.toString())
                    )
                }
            it.modifyTime = System.currentTimeMillis()
        } ?: createEntity()

        // 标题字体颜色
        currentEntity.titleColor = imageAdapter.textColor
        // 标题字体大小
        currentEntity.titleSize = imageAdapter.textSize
        // 标题
        currentEntity.titles = if (binding.switchTitle.isChecked) {
            // Titles are stored only when the switch is on, with null titles saved as "", so the
            // saved list has one entry per picture.
            images.map { it.title ?: "" }.toArrayList()
        } else {
            null
        }
        // 图片信息
        val imageItems = buildImageItems()
        // Saving happens after the image records are built, because `buildImageItems` writes
        // bitmap files.
        WidgetRepository().saveWidget(actions, imageItems, currentEntity, widgetId)
    }

    /**
     * Existing records are matched by the MD5 of the picture's content, so an unchanged picture
     * reuses its record even if its position changed. Each picture's bitmap is written to a new
     * cache file, named with `alias` set from the current time in milliseconds.
     */
    private fun buildImageItems(): List<WidgetImage> {
        val entityImagesMap = entity?.images?.map {
            it.md5 to it
        }?.toMap() ?: emptyMap()
        return images.mapNotNull {
            val md5 = HashUtils.md5Stream(hostActivity.contentResolver.openInputStream(it.uri))
            val bitmap = ImageLoader.fetchBitmap(hostActivity, it.uri)
            val alias = System.currentTimeMillis().toString()
            // For a matched record, the old cached file is deleted when present, and the path,
            // alias, rotation, alpha, radius and modify time are updated. The original copy and
            // the create time are kept.
            val image = if (entityImagesMap.containsKey(md5)) {
                // 已经存在了，直接修改属性
                entityImagesMap[md5]?.also { widgetImage ->
                    widgetImage.path?.let { File(it) }?.takeIf { it.exists() }?.delete()
                    widgetImage.path =
                        CacheUtils.saveBitmap(hostActivity, alias, bitmap!!)
                    widgetImage.alias = alias
                    // 更新属性
                    widgetImage.rotation = it.rotation
                    widgetImage.alpha = it.alpha
                    // The stored radius comes from `toPercent`, given the decoded bitmap and the
                    // panel's radius value.
                    widgetImage.radius = toPercent(bitmap, it.radius)
                    widgetImage.modifyTime = System.currentTimeMillis()
                }
            } else {
                // 新添加的数据
                WidgetImage(
                    path = CacheUtils.saveBitmap(hostActivity, alias, bitmap!!),
                    originPath = CacheUtils.copyUriToCache(hostActivity, md5, it.uri),
                    rotation = it.rotation,
                    alpha = it.alpha,
                    radius = toPercent(bitmap, it.radius),
                    md5 = md5,
                    alias = alias,
                    createTime = System.currentTimeMillis(),
                    modifyTime = System.currentTimeMillis()
                )
            }
            image?.apply { trackAdjustments(this) }
        }.toList()
    }

    /**
     * Analytics events are only sent for pictures whose alpha is below fully opaque (255) or whose
     * stored radius is above 0.
     */
    private fun trackAdjustments(image: WidgetImage) {
        if (image.alpha < 255) {
            AnalyticsTracker.trackEvent(requireContext(), "carousel_widget_alpha", "label_carousel_widget")
        }
        if (image.radius > 0) {
            AnalyticsTracker.trackEvent(requireContext(), "carousel_widget_radius", "label_carousel_widget")
        }
    }

    /**
     * This runs after saving. It hides the progress indicator, asks the widget provider to redraw
     * this widget id, and reports success through the callback.
     */
    override fun processWidget(callback: (Int, Boolean) -> Unit) {
        dismissProgress()
        // 更新桌面小部件
        AppWidgetManager.getInstance(context).let {
            CarouselWidget.refreshWidget(requireContext(), it, widgetId)
        }
        callback(widgetId, true)
    }

    /**
     * 初始化数据
     */
    override fun setupListeners(savedInstanceState: Bundle?) {
        super.setupListeners(savedInstanceState)
        // In edit mode, each stored image is turned back into an editable picture, with its action
        // and title matched by index. A titles list shorter than the images gives null titles.
        entity?.let {
            images.addAll(it.images?.mapIndexed { index, image ->
                ImageProperty(
                    uri = image.originPath.toFileUri().toUri(),
                    alpha = image.alpha,
                    rotation = image.rotation,
                    // Stored as a percentage of the picture's shorter side; the panel and the
                    // save work in pixels.
                    radius = BitmapFactory.Options().apply {
                        inJustDecodeBounds = true
                        BitmapFactory.decodeFile(image.originPath, this)
                    }.let { image.getRadius(min(it.outWidth, it.outHeight)).roundToInt() },
                    isCircle = image.isCircle,
                    action = it.actions?.get(index),
                    title = it.titles?.getOrNull(index)
                )
            } ?: emptyList())
            // The titles are stashed so that toggling the switch off and on again restores them.
            titles = images.map { it.title ?: "" }.toArrayList()

            // 显示标题
            binding.switchTitle.isChecked = it.titles != null
            // 标题
            binding.etTitle.setText(it.titles?.firstOrNull())
            // 字体大小
            val titleSize = it.titleSize ?: 14
            imageAdapter.textSize = titleSize
            // 颜色
            val titleColor = it.titleColor ?: Color.DKGRAY
            // The color preview gets a background that contrasts with the title color: light
            // behind a dark color, dark behind a light one.
            if (DeviceInfo.isDarkColor(titleColor)) {
                binding.viewColor.setBackgroundResource(me.sysavan.widgetx.R.color.backgroundNormalLight)
            } else {
                binding.viewColor.setBackgroundResource(me.sysavan.widgetx.R.color.backgroundNormalDark)
            }
            binding.viewColor.setTextColor(titleColor)
            binding.viewColor.text = it.titleColor?.argbToHex("#") ?: "#FFFFFF"
            imageAdapter.textColor = it.titleColor ?: Color.DKGRAY

            // The seek bar is set to the stored size, or 14 if none is stored.
            binding.seekBarTextSize.progress = it.titleSize ?: 14
            // 间隔
            binding.spinnerInterval.setSelection(
                (longArrayOf(
                    10 * 1000L,
                    30 * 1000L,
                    60 * 1000L,
                    5 * 60 * 1000L,
                    10 * 60 * 1000L,
                    30 * 60 * 1000L
                ).indexOf(it.interval)).coerceAtLeast(0)
            )
            // The adapters are wired to the list only when at least one picture was loaded. The
            // preview background uses the first picture's thumbnail, faded to its alpha, and is
            // skipped when the load yields null.
            images.firstOrNull()?.let { image ->
                SimpleAsync(requireActivity()) {
                    ImageLoader.fetchThumbnailBitmap(requireActivity(), image.uri)
                }.postResultIfNotNull { bitmap ->
                    binding.layoutPreview.background = BitmapDrawable(resources, bitmap).apply {
                        alpha = image.alpha
                    }
                }
                // 初始化进度条
                binding.layoutAlpha.controller?.previewValue(image.alpha)
                thumbnailAdapter.selectPosition(0)
                // 初始化数据
                thumbnailAdapter.images = images
                imageAdapter.images = images
                // 设置图片
                thumbnailAdapter.notifyDataSetChanged()
                imageAdapter.notifyDataSetChanged()

                binding.setUris(images.map { it.uri })
                // 设置当前位置
                binding.root.post {
                    syncDisplayedChild()
                }
            }
            // Event views refresh without the tip, so opening a widget that already has events
            // does not prompt the user.
            refreshEventViews(false)
        }
        if (entity == null) {
            AnalyticsTracker.trackEvent(hostActivity, "carousel_widget_new", "label_carousel_widget")
        } else {
            AnalyticsTracker.trackEvent(hostActivity, "carousel_widget_edit", "label_carousel_widget")
        }
    }

    private fun syncDisplayedChild() {
        binding.viewFlipper.displayedChild = thumbnailAdapter.selectedPosition
    }

    /**
     * A new entity gets this widget's id, the spinner's interval from the same millisecond table,
     * equal create and modify times, and `temp` stored as the int form of false.
     */
    private fun createEntity(): CarouselWidgetEntity {
        return CarouselWidgetEntity().apply {
            appWidgetId = widgetId
            interval = longArrayOf(
                10 * 1000L,
                30 * 1000L,
                60 * 1000L,
                5 * 60 * 1000L,
                10 * 60 * 1000L,
                30 * 60 * 1000L
            )[binding.spinnerInterval.selectedItemPosition]
            createTime = System.currentTimeMillis()
            modifyTime = System.currentTimeMillis()
            temp = false.booleanToInt()
        }
    }

    override fun onConfirm(callback: (Int, Boolean) -> Unit) {
        // The qualified super call picks `BaseWidgetFragment`'s `onConfirm` from the supertypes.
        // The confirm event is tracked after it returns.
        super<BaseWidgetFragment>.onConfirm(callback)
        AnalyticsTracker.trackEvent(hostActivity, "carousel_widget_confirm", "label_carousel_widget")
    }

    /**
     * This only tracks the cancel and hands back the current widget id; no state is changed here.
     */
    override fun onCancel(): Int {
        val resultWidgetId = widgetId
        AnalyticsTracker.trackEvent(hostActivity, "carousel_widget_cancel", "label_carousel_widget")
        return resultWidgetId
    }

    /**
     * 选择颜色
     */
    private fun pickFontColor() {
        // The picker is tied to `viewColor`. The chosen color goes to the preview adapter, and
        // `processAndSaveWidget` reads it from there as the title color.
        DialogHelper.showColorPicker(
            requireFragmentManager(),
            binding.viewColor,
            getString(R.string.choose_font_color)
        ) {
            imageAdapter.textColor = it
            imageAdapter.notifyDataSetChanged()
        }
    }

    /**
     * This is called from the replace-title dialog. It writes the description into the selected
     * picture and into the title field, then dismisses the dialog.
     */
    private fun applyTitle(title: String, dialog: DialogInterface, which: Int) {
        images[thumbnailAdapter.selectedPosition].title = title
        binding.etTitle.setText(title)
        imageAdapter.notifyDataSetChanged()
        dialog.dismiss()
    }

    /**
     * Saving is allowed only when at least one picture is present.
     */
    override fun canProcess(): Boolean {
        return images.isNotEmpty()
    }
}
