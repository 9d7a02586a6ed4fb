/*
 * Lets the user pick one picture, show it cut into a rows × columns grid, optionally crop it, and
 * attach an action to each grid block, then store and refresh the home-screen widget. A picked or
 * restored URI goes through initAdapter into a MaskImageAdapter, which draws the grid and holds
 * the per-position actions in its blocks map. The alpha, radius, column and row sliders change the
 * preview live. Event mode is the adapter's maskVisible flag: while it is on, grid taps open the
 * action dialog instead of the image picker, and canProcess refuses to save. cropRect and
 * widgetEntity are shared between the cropper, the restore path and the save path, and
 * widgetEntity is set only when editing an existing widget.
 */
package me.sysavan.widgetx.widget.multiblock.fragments

import me.sysavan.widgetx.widget.BackgroundSetup
import app.adapters.MaskImageAdapter
import app.analytics.UmengAnalytics as AnalyticsTracker
import android.annotation.SuppressLint
import android.appwidget.AppWidgetManager
import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.AdapterView
import androidx.core.net.toUri
import androidx.core.view.ViewCompat
import app.ui.BackPressHandler as BackPressedCallback
import app.entity.MultiBlockWidgetEntity
import app.entity.WidgetImage
import app.io.HashUtils
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.FragmentMultiBlockBinding
import me.sysavan.widgetx.ui.common.fragments.ImageCropperFragment
import me.sysavan.widgetx.widget.BaseWidgetFragment
import me.sysavan.widgetx.widget.multiblock.MultiBlockWidget
import app.widget3.WidgetWithActionsStore
import async.SimpleAsync
import app.util.CacheUtils
import app.util.booleanToInt
import app.util.toAlphaFloat
import app.util.toFileUri
import app.view.gone
import app.view.visible

/**
 * 可以将一张图片切割成n个小图的Widget
 */
class MultiBlockWidgetFragment : BaseWidgetFragment<FragmentMultiBlockBinding>(), BackPressedCallback {
    // 图片裁剪区域
    private var cropRect: Rect? = null

    // 编辑时有值
    private var widgetEntity: MultiBlockWidgetEntity? = null

    /**
     * Stays null until an image URI is set through pickImage or the edit restore path, and is
     * replaced on every new image.
     */
    private var adapter: MaskImageAdapter? = null

    /**
     * Every touch is consumed by returning true, but only ACTION_UP opens the picker, so one tap
     * gives one pick however many move events come before it.
     */
    private fun onPreviewTouch(view: View, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            pickImage()
        }
        return true
    }

    private fun onAddItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // 如果是事件模式，显示添加对话框，如果是设置图片，触发选择图片
        val m = adapter
        if (m != null && m.maskVisible) {
            AnalyticsTracker.logEvent(requireContext(), "multi_block_widget_add_event", "label_multi_block_widget")
            // Action type codes handed to showActionTypeDialog as the allowed choices.
            val items = arrayOf(1, 11, -2, 10007, 8, 2, 3, 4, 5, 6)
            // A null result removes the action stored at this grid position, and a non-null one
            // replaces it: picking for position 5 and getting null deletes key 5 from blocks.
            showActionTypeDialog(adapter?.getBlock(position), items) { block ->
                adapter?.let { adapter ->
                    if (block == null) {
                        adapter.blocks.remove(position)
                    } else {
                        adapter.blocks.put(position, block)
                    }
                    // The whole grid is redrawn so the mask at this position matches the updated
                    // map.
                    adapter.notifyDataSetChanged()
                }
                if (block != null) {
                    AnalyticsTracker.logEvent(
                        requireContext(),
                        "multi_block_widget_add_event_result",
                        "label_multi_block_widget"
                    )
                }
            }
        } else {
            pickImage()
        }
    }

    private fun onCropButtonClick(view: View) {
        showCropper()
    }

    private fun onEnterEventModeClick(view: View) {
        enterEventMode()
    }

    private fun onExitEventModeClick(view: View) {
        exitEventMode()
    }

    /**
     * Back is consumed only in event mode: it leaves the mode and registers this fragment with the
     * host again before returning true. Otherwise it returns false and the press is left to the
     * host.
     */
    override fun onBackPressed(): Boolean {
        val m = adapter
        return if (m != null && m.maskVisible) {
            exitEventMode()
            hostActivity.addBackCallback(this)
            true
        } else {
            false
        }
    }

    /**
     * Needs both an image and a non-null adapter that is not in event mode: with no adapter, null
     * == false is false, so a true result implies the adapter exists.
     */
    override fun canProcess() = (binding.uri != null) && (adapter?.maskVisible == false)

    /**
     * Draws nothing here: it hides progress, asks MultiBlockWidget to update this widget id, and
     * always reports success.
     */
    override fun processWidget(callback: (widgetId: Int, result: Boolean) -> Unit) {
        dismissProgress()
        val manager = AppWidgetManager.getInstance(context)
        MultiBlockWidget.updateWidget(requireContext(), manager, widgetId)
        callback(widgetId, true)
    }

    /**
     * The !! depends on the adapter existing, which a true canProcess implies.
     */
    override fun processAndSaveWidget() {
        val storage = WidgetWithActionsStore()
        val actions = adapter!!.blocks
        val image = buildImage()
        val entity = buildWidgetEntity()
        storage.saveMultiBlockWidget(actions, image, entity, widgetId)
    }

    override fun setupListeners(savedInstanceState: Bundle?) {
        super.setupListeners(savedInstanceState)
        widgetEntity?.let { widget ->
            // Seeded from the stored crop so saving without re-cropping keeps it.
            cropRect = widget.cropRect
            // Restores the picture only if its originPath turns into a URI; otherwise binding.uri
            // becomes null and no adapter is built.
            widget.image?.let { image ->
                val uri: Uri? = image.originPath?.let { path ->
                    toFileUri(path)?.toUri()
                }
                binding.uri = uri
                if (uri != null) {
                    initAdapter(uri)
                }
                binding.layoutAlpha.controller?.previewValue(image.alpha)
                // Must run after initAdapter, which resets the radius slider to 0; the value shown
                // comes from getRadius with the adapter's image width, truncated to an Int.
                val radiusAbsValue = image.getRadius(adapter!!.imageWidth).toInt()
                binding.layoutRadius.controller?.previewValue(radiusAbsValue)
            }
            // Stored actions are copied into the freshly built adapter; with no adapter they are
            // dropped.
            widget.actions?.let { actions ->
                actions.forEach {
                    adapter?.blocks?.put(it.key, it.value)
                }
            }
        }
        if (widgetEntity == null) {
            AnalyticsTracker.logEvent(hostActivity, "multi_block_widget_new", "label_multi_block_widget")
        } else {
            AnalyticsTracker.logEvent(hostActivity, "multi_block_widget_edit", "label_multi_block_widget")
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun setupViews(savedInstanceState: Bundle?) {
        // The transition name is the widget id as text, and the postponed enter transition is
        // started once the grid is named.
        ViewCompat.setTransitionName(binding.gridView, widgetId.toString())
        hostActivity.supportStartPostponedEnterTransition()
        // The lint suppression covers a touch listener that handles taps itself without calling
        // performClick.
        binding.layoutPreview.setOnTouchListener { v, event ->
            onPreviewTouch(v, event)
        }
        binding.gridView.onItemClickListener =
            AdapterView.OnItemClickListener { parent, view, position, id ->
                onAddItemClick(
                    parent,
                    view,
                    position,
                    id
                )
            }
        // 透明度
        binding.layoutAlpha.layoutPanel.addItemFromResource("property_alpha", R.string.alpha_colon, 255, 255)
            .addChangeListener { value, _, _ ->
                binding.gridView.alpha = value.toAlphaFloat()
            }
        // Radius
        binding.layoutRadius.layoutPanel.addItemFromResource(
            "property_radius", R.string.radius_colon, 0, 200
        ).addChangeListener { value, _, _ ->
            adapter?.scale = value
        }
        // 列
        binding.layoutCol.layoutPanel.addItemFromResource(
            "property_col", R.string.col_colon, widgetEntity?.col ?: 4, 10, 2
        ).addCommitListener { value, _, _ ->
            binding.gridView.numColumns = value
            // Columns must be set on both the GridView layout and the adapter, or the cells and
            // the image slices would disagree.
            adapter?.columns = value
            // 列与Radius有关系
            binding.layoutRadius.controller?.previewValue(0)
            // Block size depends on the grid, so the radius is reset to 0 and its maximum capped
            // at the adapter's new minBlockSize.
            adapter?.let { binding.layoutRadius.controller?.setMax(it.minBlockSize) }
        }
        // 行
        binding.layoutRow.layoutPanel.addItemFromResource(
            "property_row", R.string.row_colon, widgetEntity?.row ?: 4, 10, 2
        ).addCommitListener { value, _, _ ->
            adapter?.rows = value
            // 行与Radius有关系
            binding.layoutRadius.controller?.previewValue(0)
            // Rows change only the adapter, because the GridView derives its row count from item
            // count and numColumns.
            adapter?.let { binding.layoutRadius.controller?.setMax(it.minBlockSize) }
        }
        // Wires the background toggle group to the preview container.
        BackgroundSetup.bind(
            requireContext(),
            binding.background.toggleGroup,
            binding.layoutPreview
        )
        // 裁剪
        binding.btnCrop.setOnClickListener {
            onCropButtonClick(it)
        }
        binding.btnAddEvent.setOnClickListener {
            onEnterEventModeClick(it)
        }
        binding.btnExitEventMode.setOnClickListener {
            onExitEventModeClick(it)
        }
    }

    /**
     * Does nothing without an adapter; otherwise it turns the masks on and disables the options
     * panel so the grid shape can't change while actions are being assigned.
     */
    private fun enterEventMode() {
        adapter?.apply {
            maskVisible = true
            binding.layoutOptions.enable = false
            binding.btnExitEventMode.visible()
            notifyDataSetChanged()
        }
    }

    private fun buildImage(): WidgetImage {
        // Used only as the alias of a newly created image.
        val syncKey = System.currentTimeMillis().toString()
        val widgetUri = binding.uri!!
        // 当前Widget的图片Md5
        val widgetMd5 = HashUtils.md5Stream(hostActivity.contentResolver.openInputStream(widgetUri))
        val image = widgetEntity?.image
        // 如果已经保存过的WidgetImage和当前设置的是同一个图片
        return if (image != null && image.md5 == widgetMd5) {
            image.apply {
                alpha = binding.layoutAlpha.layoutPanel.value
                radius = adapter?.zoomPercent ?: 0
                modifyTime = System.currentTimeMillis()
            }
        } else {
            // 首次设置图片或图片不同
            val newImagePath = CacheUtils.copyUriToCache(hostActivity, widgetMd5, widgetUri)
            WidgetImage(
                originPath = newImagePath,
                path = newImagePath,
                alpha = binding.layoutAlpha.layoutPanel.value,
                radius = adapter?.zoomPercent ?: 0,
                alias = syncKey,
                md5 = widgetMd5,
                createTime = System.currentTimeMillis(),
                modifyTime = System.currentTimeMillis()
            )
        }.also {
            // Analytics fire only for values that differ from the slider defaults of 255 alpha and
            // 0 radius.
            if (it.alpha < 255) {
                AnalyticsTracker.logEvent(requireContext(), "multi_block_widget_alpha", "label_multi_block_widget")
            }
            if (it.radius > 0) {
                AnalyticsTracker.logEvent(requireContext(), "multi_block_widget_radius", "label_multi_block_widget")
            }
        }
    }

    private fun buildWidgetEntity(): MultiBlockWidgetEntity {
        // When editing, the stored entity is changed in place rather than copied.
        val entity = if (widgetEntity != null) {
            widgetEntity!!.apply {
                row = binding.layoutRow.layoutPanel.value
                col = binding.layoutCol.layoutPanel.value
                cropRect = this@MultiBlockWidgetFragment.cropRect
                modifyTime = System.currentTimeMillis()
            }
        } else {
            MultiBlockWidgetEntity(
                appWidgetId = widgetId,
                row = binding.layoutRow.layoutPanel.value,
                col = binding.layoutCol.layoutPanel.value,
                temp = false.booleanToInt(),
                createTime = System.currentTimeMillis(),
                modifyTime = System.currentTimeMillis()
            )
        }
        // Assigned again after both branches because the constructor call sets no crop; a new
        // entity gets it here.
        entity.cropRect = cropRect
        AnalyticsTracker.logEventWithParams(
            hostActivity,
            "multi_block_widget_row_count",
            mapOf("row" to entity.row.toString())
        )
        AnalyticsTracker.logEventWithParams(
            hostActivity,
            "multi_block_widget_col_count",
            mapOf("col" to entity.col.toString())
        )
        return entity
    }

    private fun showCropper() {
        AnalyticsTracker.logEvent(requireContext(), "multi_block_widget_crop", "label_multi_block_widget")
        // The picture loads off the main thread at its own size, since the crop rect is kept in its
        // pixels (the grid and the widget cut the original with it), and the cropper opens only
        // when a bitmap came back.
        SimpleAsync(requireActivity()) {
            // With no URI, or if opening or decoding fails and yields null, the block returns null
            // and nothing more happens.
            binding.uri?.let { uri ->
                requireActivity().contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
            }
        }.postResultIfNotNull { bitmap ->
            ImageCropperFragment
                .newInstance(bitmap, cropRect) { _, rect ->
                    cropRect = rect
                    // The fragment copy feeds buildWidgetEntity, and the adapter copy redraws the
                    // grid with the new crop.
                    adapter?.cropRect = rect
                }
                .attachToManager(hostActivity.supportFragmentManager)
        }
    }

    /**
     * Reverses enterEventMode and re-enables the options panel.
     */
    private fun exitEventMode() {
        adapter?.apply {
            maskVisible = false
            binding.layoutOptions.enable = true
            binding.btnExitEventMode.gone()
            notifyDataSetChanged()
        }
    }

    /**
     * test whether this image is able to load as BitmapRegionDecoder
     */
    private fun isDecodable(uri: Uri): Boolean {
        // Decoding a 1×1 region shows whether the format is supported; any exception shows a toast
        // and returns false. A null stream skips decoding and still returns true.
        return try {
            val stream = requireContext().contentResolver.openInputStream(uri)
            stream?.use { inputStream ->
                @Suppress("DEPRECATION")
                val decoder = BitmapRegionDecoder.newInstance(inputStream, true)
                decoder?.decodeRegion(Rect(0, 0, 1, 1), null)
            }
            true
        } catch (e: Exception) {
            showToast(getString(R.string.format_not_support_message))
            false
        }
    }

    private fun pickImage() {
        selectImage(com.zhihu.matisse.MimeType.ofImage()) { result ->
            if (isDecodable(result)) {
                // Only a decodable picture replaces the current one; a rejected pick leaves URI,
                // crop and adapter unchanged.
                binding.uri = result
                // 换图后清除旧的裁剪区域
                cropRect = null
                adapter?.cropRect = null
                initAdapter(result)
            }
        }
    }

    /**
     * A new adapter starts with an empty blocks map, so actions assigned before a new pick are not
     * carried over.
     */
    private fun initAdapter(uri: Uri) {
        this.adapter = MaskImageAdapter(
            hostActivity,
            uri,
            col = binding.layoutCol.layoutPanel.value,
            row = binding.layoutRow.layoutPanel.value,
        )
        adapter?.let { adapter ->
            adapter.cropRect = this@MultiBlockWidgetFragment.cropRect
            binding.layoutRadius.controller?.setMax(adapter.minBlockSize)
            // 设置Adapter后需要把Radius还原为0
            binding.layoutRadius.controller?.previewValue(0)
            binding.gridView.adapter = adapter
            // Applied here too because the column commit listener only runs when the slider
            // changes.
            binding.gridView.numColumns = binding.layoutCol.layoutPanel.value
        }
    }

    override fun getLayoutId(): Int = R.layout.fragment_multi_block

    /**
     * Returns the id so the caller can finish with it; only logs otherwise.
     */
    override fun onCancel(): Int {
        val widgetId = widgetId
        AnalyticsTracker.logEvent(hostActivity, "multi_block_widget_cancel", "label_multi_block_widget")
        return widgetId
    }

    /**
     * The confirm analytics event is sent after the base class has handled the confirm.
     */
    override fun onConfirm(callback: (Int, result: Boolean) -> Unit) {
        super.onConfirm(callback)
        AnalyticsTracker.logEvent(hostActivity, "multi_block_widget_confirm", "label_multi_block_widget")
    }

    companion object {

        /**
         * Creating a new widget: only the id travels in the arguments bundle under "appWidgetId".
         */
        @JvmStatic
        fun newInstance(appWidgetId: Int): MultiBlockWidgetFragment {
            return MultiBlockWidgetFragment().apply {
                arguments = Bundle().apply {
                    putInt("appWidgetId", appWidgetId)
                }
            }
        }

        @JvmStatic
        fun newInstance(multiBlockWidgetEntity: MultiBlockWidgetEntity): MultiBlockWidgetFragment {
            return MultiBlockWidgetFragment().apply {
                // The entity is kept in the field only, not in the arguments, and a null
                // appWidgetId is stored as -1.
                widgetEntity = multiBlockWidgetEntity
                arguments = Bundle().apply {
                    putInt("appWidgetId", multiBlockWidgetEntity.appWidgetId ?: -1)
                }
            }
        }
    }
}
