/*
 * Edits an app widget made of an image plus a title. The user picks and crops a picture and styles
 * it with alpha, corner radius, rotation, circle shape, scale and background. They also set the
 * title's text, color and size, and may attach an action. Whether the widget field is null decides
 * new-versus-edit behavior throughout. Image loads and crops run through SimpleAsync and leave
 * their results in binding.uri, sourceBitmap and cropRect. processAndSaveWidget turns that state,
 * through saveImage and buildWidgetData, into one transactional save, while processWidget
 * refreshes the widget through AppWidgetManager and, for a new one, opens the adjust screen.
 */
package me.sysavan.widgetx.widget.fakeicon.fragments

import android.app.AlertDialog
import android.appwidget.AppWidgetManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import androidx.core.view.ViewCompat
import app.analytics.UmengAnalytics as AnalyticsTracker
import async.SimpleAsync
import app.widget.dialog.DialogHelper
import app.entity.FakeIconWidget2
import app.entity.WidgetAction
import app.entity.WidgetImage
import app.util.argbToHex
import app.util.booleanToInt
import app.util.copyUriToCache
import app.util.getDescriptionText
import app.util.isOne
import app.util.minSide
import app.util.parseAction
import app.util.saveBitmap
import app.util.toAlphaByte
import app.util.toAlphaFloat
import app.util.toFileUri
import app.util.toPercent
import com.zhihu.matisse.MimeType as MediaMimeType
import app.prefs.getInt
import app.prefs.putInt2 as putInt
import app.widget3.WidgetRepository3
import app.io.DeviceInfo
import app.io.HashUtils
import app.io.ImageLoader
import me.sysavan.widgetx.widget.BackgroundSetup
import app.creator.WidgetCreator as Cancelable
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.FragmentFakeIconWidgetBinding
import me.sysavan.widgetx.ui.common.fragments.ImageCropperFragment
import me.sysavan.widgetx.view.WidgetBitmapDrawable
import me.sysavan.widgetx.widget.BaseWidgetFragment
import me.sysavan.widgetx.widget.fakeicon.FakeIconWidget
import me.sysavan.widgetx.widget.fakeicon.FakeIconWidgetAdjustActivity
import java.io.File

/**
 * Serves as the Cancelable through onCancel, which logs the cancel and hands back widgetId.
 */
class FakeIconWidgetFragment : BaseWidgetFragment<FragmentFakeIconWidgetBinding>(), Cancelable {


    /**
     * Set only by newInstance(widget). Null means a brand-new widget, and that choice picks the
     * analytics events, the state restored in setupListeners, the reuse test in saveImage and
     * whether processWidget opens the adjust screen.
     */
    private var widget: FakeIconWidget2? = null

    /**
     * Last crop rectangle, in the coordinates of the full source image. It is handed back to the
     * cropper so the previous selection reappears, and it is stored as the image's
     * left/top/right/bottom.
     */
    private var cropRect: Rect? = null

    /**
     * The bitmap that will be written to disk. It is replaced by each thumbnail load and by each
     * crop result.
     */
    private var sourceBitmap: Bitmap? = null

    /**
     * Becomes true once the user accepts a blank title in the dialog, after which onConfirm stops
     * asking.
     */
    private var skipConfirm: Boolean = false

    /**
     * Currently attached action. Null means none, which hides the event group.
     */
    private var event: WidgetAction? = null


    companion object {

        /**
         * Key under which the app widget id is stored in the fragment arguments.
         */
        const val APP_WIDGET_ID_EXTRA = "appWidgetId"

        @JvmStatic
        fun newInstance(appWidgetId: Int): FakeIconWidgetFragment {
            // Entry for a widget that has no saved data yet: only the id travels in the arguments.
            val fragment = FakeIconWidgetFragment()
            val args = Bundle().also {
                it.putInt(APP_WIDGET_ID_EXTRA, appWidgetId)
            }
            fragment.arguments = args
            return fragment
        }

        @JvmStatic
        fun newInstance(widget: FakeIconWidget2): FakeIconWidgetFragment {
            val fragment = FakeIconWidgetFragment()
            // Entry for editing. The existing record is kept in a field, while the arguments carry
            // only its id, or -1 when appWidgetId is null.
            fragment.widget = widget
            val args = Bundle().also {
                it.putInt(APP_WIDGET_ID_EXTRA, widget.appWidgetId ?: -1)
            }
            fragment.arguments = args
            return fragment
        }
    }


    override fun canProcess(): Boolean {
        // Both the picked uri and a bitmap are needed. The bitmap may come from sourceBitmap or
        // from the preview drawable, as resolved in processAndSaveWidget.
        return binding.uri != null &&
            (sourceBitmap != null || binding.iconPreview.drawable is WidgetBitmapDrawable)
    }

    override fun processWidget(callback: (Int, Boolean) -> Unit) {
        // Refreshes the home-screen widget from its saved data and reports widgetId with true to
        // the caller before deciding on the adjust screen.
        dismissProgress()
        val request = AppWidgetManager.getInstance(context)
        FakeIconWidget.updateWidget(requireContext(), request, widgetId)
        callback(widgetId, true)
        // 如果是新建的Widget，需要跳转到调整界面
        val applicationContext = hostActivity.applicationContext
        if (widget == null) {
            binding.root.post {
                openAdjustActivity(applicationContext)
            }
        }
    }

    override fun processAndSaveWidget() {
        // Saving needs a bitmap. It comes from a load or crop, or else from the preview drawable
        // when that is a WidgetBitmapDrawable. It also needs a non-null uri. canProcess has
        // already required both, so the `!!` below holds.
        if (sourceBitmap == null) {
            if (binding.iconPreview.drawable is WidgetBitmapDrawable) {
                // Falls back to the bitmap already shown, for example one restored from an edited
                // widget when no new load or crop happened.
                sourceBitmap = (binding.iconPreview.drawable as WidgetBitmapDrawable).bitmap
            }
        }
        // Both the image record and the widget record go to the repository in one call, together
        // with the current action.
        WidgetRepository3().saveWidgetInTransaction(
            event,
            saveImage(sourceBitmap!!, binding.uri!!),
            buildWidgetData()
        )
    }

    override fun setupListeners(savedInstanceState: Bundle?) {
        super.setupListeners(savedInstanceState)
        // 这里的空判断是必须的，因为用户可能只添加一个新的Widget而不是编辑
        widget?.image?.let { image ->
            binding.uri = Uri.parse(image.originPath.toFileUri())
            // Loads the saved, already-cropped file as the preview. The context check below drops
            // the result if the fragment has detached meanwhile.
            SimpleAsync(hostActivity, { ImageLoader.fetchPathThumbnail(requireActivity(), image.path.toFileUri()) })
                .postResultIfNotNull {
                    if (context == null) return@postResultIfNotNull
                    sourceBitmap = it
                    binding.iconPreview.setImageBitmap(it)
                    // The radius slider tops out at half the shorter side: for a 300x200 bitmap
                    // the max is 100, which makes a full round.
                    binding.layoutRadius.controller?.setMax(minOf(it.width, it.height) / 2)
                    // Stored radius is relative, so it is turned back into pixels against the
                    // shorter side of this bitmap.
                    binding.layoutRadius.controller?.previewValue(image.getRadius(it.minSide()).toInt())
                    binding.layoutRotation.controller?.previewValue(image.rotation)
                    binding.layoutAlpha.controller?.previewValue(image.alpha)
                    binding.checkCircle.isChecked = image.isCircle.isOne()
                    // cropper rect
                    cropRect = Rect(
                        image.left ?: 0,
                        image.top ?: 0,
                        image.right ?: it.width,
                        image.bottom ?: it.height
                    )
                }
        }
        // text color and fake text
        widget?.let {
            // Picks a contrasting swatch background: a light one behind dark text, a dark one
            // behind light text.
            if (DeviceInfo.isDarkColor(it.textColor)) {
                binding.viewColor.setBackgroundResource(R.color.backgroundNormalLight)
            } else {
                binding.viewColor.setBackgroundResource(R.color.backgroundNormalDark)
            }
            binding.viewColor.setTextColor(it.textColor)
            // The hex text is the color's source of truth. buildWidgetData parses it back with
            // Color.parseColor.
            binding.viewColor.text = it.textColor.argbToHex("#")
            binding.editTitle.setText(it.title)
            event = parseAction(it.action)
            if (event != null) {
                // Restoring a saved action uses false so no "event added" tip pops up on entry.
                updateEventViews(false)
            }
        }
        if (widget == null) {
            AnalyticsTracker.logEvent(hostActivity, "fake_icon_widget_new", "label_fake_icon_widget")
        } else {
            // 进入编辑状态
            AnalyticsTracker.logEvent(hostActivity, "fake_icon_widget_edit", "label_fake_icon_widget")
        }
    }

    override fun setupViews(savedInstanceState: Bundle?) {
        // Same transition name as the list item keyed by widgetId, so the shared-element entry
        // transition can match before it is resumed on the next line.
        ViewCompat.setTransitionName(binding.layoutPreview, widgetId.toString())
        hostActivity.supportStartPostponedEnterTransition()
        binding.layoutPreview.setOnClickListener(this::onPreviewClick)
        // init
        binding.layoutAlpha.layoutPanel.addItemFromResource(
            "property_alpha",
            R.string.alpha_colon,
            widget?.image?.alpha ?: 255,
            255
        )
            .addChangeListener { v, _, _ ->
                binding.iconPreview.alpha = v.toAlphaFloat()
            }
        // Square is the default shape; checking circle overrides it through onCircleToggled.
        binding.checkSquare.isChecked = true
        binding.checkCircle.setOnCheckedChangeListener(this::onCircleToggled)
        // Starts at 200 as a limit. Once a bitmap is loaded, the limit is replaced by half its
        // shorter side.
        binding.layoutRadius.layoutPanel.addItemFromResource(
            "property_radius",
            R.string.radius_colon,
            0,
            200
        )
            .addChangeListener { v, _, _ -> binding.iconPreview.radius = v }
        binding.layoutRotation.layoutPanel.addItemFromResource(
            "property_rotation",
            R.string.rotate_colon,
            0,
            360
        )
            .addChangeListener { v, _, _ -> binding.iconPreview.degrees = v }
        BackgroundSetup.bind(
            requireContext(),
            binding.background.toggleGroup,
            binding.layoutPreview
        )
        // get image size
        binding.layoutImageSize.layoutPanel.addItemFromResource(
            "property_fake_image_size",
            R.string.image_size_colon,
            48, 128, step = 10
        )
            .addChangeListener { v, _, _ ->
                binding.iconPreview.pivotY =
                    binding.iconPreview.height.toFloat() // 将IconView的Y轴缩放位置始终保持在底部
                // The slider value is relative to a base of 48: at 96 the preview is drawn at
                // scale 2.0, and at 128 at about 2.67.
                val currentScale = v.toFloat() / 48
                binding.iconPreview.scaleX = currentScale
                binding.iconPreview.scaleY = currentScale
            }
        // font size
        val textSize = widget?.fontSize ?: getInt("fake_icon_text_size", 14)
        binding.layoutTextSize.layoutPanel.addItemFromResource(
            "property_fake_text_size",
            R.string.text_size_colon,
            textSize, 34, step = 5
        )
            .addChangeListener { v, _, _ ->
                // save the size
                putInt("fake_icon_text_size", v)
                binding.editTitle.textSize = v.toFloat()
            }
        binding.btnCrop.setOnClickListener(this::onCropClick)
        binding.btnAddEvent.setOnClickListener(this::onAddEventClick)
        binding.btnRemoveEvent.setOnClickListener(this::onRemoveEventClick)
        binding.btnFontColor.setOnClickListener(this::onFontColorClick)
    }


    // =============================================================================================

    private fun onPreviewClick(v: View) {
        pickImage()
    }

    private fun onCircleToggled(buttonView: CompoundButton?, isChecked: Boolean) {
        // Whether checking or unchecking, the radius is then pushed to the slider's current
        // maximum.
        binding.iconPreview.circle = isChecked
        // 圆
        val controller = binding.layoutRadius.controller ?: return
        controller.applyValue(controller.max)
    }

    private fun onCropClick(v: View) {
        cropImage()
    }

    private fun onAddEventClick(v: View) {
        addEvent()
    }

    private fun onRemoveEventClick(v: View) {
        // Clears the action. updateEventViews then hides the group, and no tip is shown because
        // event is null.
        event = null
        updateEventViews()
    }

    private fun onFontColorClick(view: View) {
        showColorPicker()
    }

    // =============================================================================================

    private fun openAdjustActivity(appContext: Context) {
        // Started with the application context captured in processWidget.
        FakeIconWidgetAdjustActivity.start(appContext, widgetId)
    }

    private fun pickImage() {
        val types = MediaMimeType.ofImage()
        // Each pick replaces uri and, once loaded, sourceBitmap. cropRect is left as it was.
        this.selectImage(types) { uri ->
            binding.uri = uri
            SimpleAsync(hostActivity, { ImageLoader.fetchThumbnailBitmap(hostActivity, uri) })
                .postResultIfNotNull {
                    if (context == null) return@postResultIfNotNull
                    sourceBitmap = it
                    binding.iconPreview.setImageBitmap(it)
                    // Recomputes the radius limit for the new picture, as in setupListeners.
                    binding.layoutRadius.controller?.setMax(minOf(it.width, it.height) / 2)
                }
        }
    }

    private fun cropImage() {
        AnalyticsTracker.logEvent(requireContext(), "fake_icon_widget_crop", "label_fake_icon_widget")
        val activity = requireActivity()
        // Reloads from uri, the full original, so every crop starts from the whole picture rather
        // than from a previous cut.
        SimpleAsync(activity, { ImageLoader.fetchThumbnailBitmap(activity, binding.uri) })
            .postResultIfNotNull {
                if (context == null) return@postResultIfNotNull
                // Passing the previous cropRect lets the cropper reopen on the last selection.
                ImageCropperFragment.newInstance(it, cropRect,
                    object : ImageCropperFragment.ImageCropperCallback {
                        override fun onCropped(bitmap: Bitmap, rect: Rect) {
                            // A crop replaces both the rectangle and the bitmap to save. uri stays
                            // on the original.
                            cropRect = rect
                            sourceBitmap = bitmap
                            binding.iconPreview.setImageBitmap(bitmap)
                            binding.layoutRadius.controller?.setMax(minOf(bitmap.width, bitmap.height) / 2)
                            AnalyticsTracker.logEvent(
                                requireContext(),
                                "fake_icon_widget_crop_result",
                                "label_fake_icon_widget"
                            )
                        }

                    })
                    .attachToManager(hostActivity.supportFragmentManager)
            }
    }

    private fun saveImage(bitmap: Bitmap, uri: Uri): WidgetImage {
        // Millisecond timestamp used as the saved file's name and, for new records, as the alias.
        val fileName = "${System.currentTimeMillis()}"
        // Hashes the source content so an unchanged source can be recognized. Picking the same
        // photo again while editing yields the same md5 and keeps the existing record.
        val md5 = HashUtils.md5Stream(hostActivity.contentResolver.openInputStream(uri))
        val lastImage = widget?.image
        // With a matching md5 the existing image record is updated in place: its old cropped file
        // is removed, a new one is written and every style setting is overwritten.
        val image = if (lastImage?.md5 == md5) {
            lastImage.also {
                // 删除之前的切图
                File(it.path).let { file ->
                    if (file.exists()) file else null
                }?.delete()
                // 重新生成切图
                it.path = hostActivity.saveBitmap(fileName, bitmap)
                // save image settings
                it.alpha = binding.iconPreview.alpha.toAlphaByte()
                it.rotation = binding.iconPreview.degrees
                // Radius is kept relative to the bitmap rather than in pixels, so setupListeners
                // can restore it for any thumbnail size.
                it.radius = bitmap.toPercent(binding.layoutRadius.layoutPanel.value)
                it.isCircle = binding.iconPreview.circle.booleanToInt()
                // Without any crop, all four bounds are stored as 0.
                it.left = cropRect?.left ?: 0
                it.right = cropRect?.right ?: 0
                it.top = cropRect?.top ?: 0
                it.bottom = cropRect?.bottom ?: 0
                it.modifyTime = System.currentTimeMillis()
            }
        } else {
            // A different source, or no previous image, gets a new record. The original is also
            // copied into cache under its md5, which setupListeners later reads through
            // originPath.
            WidgetImage(
                path = hostActivity.saveBitmap(fileName, bitmap),
                originPath = hostActivity.copyUriToCache(md5, uri),
                // setting
                alpha = binding.iconPreview.alpha.toAlphaByte(),
                rotation = binding.iconPreview.degrees,
                radius = bitmap.toPercent(binding.layoutRadius.layoutPanel.value),
                isCircle = binding.iconPreview.circle.booleanToInt(),
                // md5 & name
                md5 = md5,
                alias = fileName,
                left = cropRect?.left ?: 0,
                right = cropRect?.right ?: 0,
                top = cropRect?.top ?: 0,
                bottom = cropRect?.bottom ?: 0,
                // time
                modifyTime = System.currentTimeMillis(),
                createTime = System.currentTimeMillis()
            )
        }
        // Analytics only. The returned image is what processAndSaveWidget saves.
        trackSettingChanges(image)
        return image
    }

    override fun onCancel(): Int {
        AnalyticsTracker.logEvent(hostActivity, "fake_icon_widget_edit", "fake_icon_widget_cancel")
        // Returns the id so the caller knows which widget the cancel concerns.
        return widgetId
    }

    /**
     * 记录用户的设置更改
     */
    private fun trackSettingChanges(newImage: WidgetImage) {
        // Logs one event per setting that differs from its neutral value: alpha under 255, circle
        // on, radius above 0, rotation above 0.
        if (newImage.alpha < 255) AnalyticsTracker.logEvent(
            requireContext(),
            "fake_icon_widget_alpha",
            "label_fake_icon_widget"
        )
        if (newImage.isCircle.isOne()) AnalyticsTracker.logEvent(
            requireContext(),
            "fake_icon_widget_circular",
            "label_fake_icon_widget"
        )
        if (newImage.radius > 0) AnalyticsTracker.logEvent(
            requireContext(),
            "fake_icon_widget_radius",
            "label_fake_icon_widget"
        )
        if (newImage.rotation > 0) AnalyticsTracker.logEvent(
            requireContext(),
            "fake_icon_widget_rotate",
            "label_fake_icon_widget"
        )
    }

    // =============================================================================================

    override fun onConfirm(callback: (Int, Boolean) -> Unit) {
        // 标题是空的
        if (binding.editTitle.text.toString().isBlank() && !skipConfirm) {
            // The dialog finishes or aborts the confirm itself, so this path stops here.
            showEmptyTitleDialog(callback)
            return
        }
        // The confirm event below is logged only on this path, not when the dialog's confirm
        // button is used.
        super<BaseWidgetFragment>.onConfirm(callback)
        AnalyticsTracker.logEvent(hostActivity, "fake_icon_widget_edit", "fake_icon_widget_confirm")
    }

    private fun buildWidgetData(): FakeIconWidget2 {
        // Only a record that already has a database id is updated in place. Otherwise a fresh
        // object is built.
        val dataInDb = widget?.id != null
        val data = if (dataInDb) {
            (widget ?: FakeIconWidget2()).also {
                // Width and height both take the single image-size slider value.
                it.width = binding.layoutImageSize.layoutPanel.value
                it.height = binding.layoutImageSize.layoutPanel.value
                // Color.parseColor throws on text it cannot parse, so viewColor must always hold a
                // valid color string.
                it.textColor = Color.parseColor(binding.viewColor.text.toString())
                it.fontSize = binding.layoutTextSize.layoutPanel.value
                it.title = binding.editTitle.text.toString()
                it.modifyTime = System.currentTimeMillis()
            }
        } else {
            // 全新对象
            FakeIconWidget2().also {
                // Only the new object gets the app widget id, a creation time and temp set to 0.
                it.appWidgetId = widgetId
                it.width = binding.layoutImageSize.layoutPanel.value
                it.height = binding.layoutImageSize.layoutPanel.value
                it.textColor = Color.parseColor(binding.viewColor.text.toString())
                it.fontSize = binding.layoutTextSize.layoutPanel.value
                it.title = binding.editTitle.text.toString()
                it.modifyTime = System.currentTimeMillis()
                it.createTime = System.currentTimeMillis()
                it.temp = false.booleanToInt()
            }
        }
        AnalyticsTracker.logEventWithParams(
            requireContext(),
            "fake_icon_widget_text_size",
            mapOf("text_size" to data.fontSize.toString())
        )
        AnalyticsTracker.logEventWithParams(
            requireContext(),
            "fake_icon_widget_image_size",
            mapOf("image_size" to data.width.toString())
        )
        return data
    }

    private fun showEmptyTitleDialog(callback: (Int, Boolean) -> Unit) {
        val builder = AlertDialog.Builder(hostActivity)
        builder.setMessage(getString(R.string.empty_fake_icon_title_hint))
            .setPositiveButton(R.string.confirm) { dialog, _ ->
                skipConfirm = true
                dialog.dismiss()
                super<BaseWidgetFragment>.onConfirm(callback)
            }
            .setNegativeButton(R.string.cancel) { dialog, _ ->
                dialog.dismiss()
                // Cancelling keeps the user in the editor and flags the title field.
                binding.editTitle.error = getString(R.string.title_is_empty)
                // 两秒后移除Title错误
                binding.editTitle.postDelayed({ clearTitleError() }, 2000)
            }
            .show()
    }

    private fun addEvent() {
        AnalyticsTracker.logEvent(requireContext(), "fake_icon_widget_add_event", "label_fake_icon_widget")
        // The current action is passed in so the dialog can start from it. The array lists the
        // action type codes offered.
        showActionTypeDialog(
            event, arrayOf(1, 11, -2, 10007, 8, 2, 3, 5, 6)
        ) {
            // The dialog result is taken as-is, so a null result clears the current action.
            event = it
            updateEventViews()
            if (it != null) { // 添加事件成功
                AnalyticsTracker.logEvent(
                    requireContext(),
                    "fake_icon_widget_add_event_result",
                    "label_fake_icon_widget"
                )
            }
        }
    }

    private fun showColorPicker() {
        // The callback is empty, so nothing here reacts to a pick. buildWidgetData later reads the
        // color back from viewColor's text.
        DialogHelper.showColorPicker(requireFragmentManager(), binding.viewColor,
            getString(R.string.choose_font_color)) {}
    }

    /**
     * notify controls only the tip. The views always follow event, and the tip shows only when an
     * action is present and notify is true.
     */
    private fun updateEventViews(notify: Boolean = true) {
        binding.eventGroup.visibility = if (event == null) View.GONE else View.VISIBLE
        binding.btnAddEvent.text = if (event == null) {
            getString(R.string.add_event)
        } else {
            getString(R.string.replace_event)
        }
        binding.eventText.text = event?.getDescriptionText(hostActivity)
        // 事件显示之后，告知用户
        if (event != null && notify) {
            showTip(getString(R.string.event_is_added))
        }
    }

    private fun clearTitleError() {
        // Runs from the delayed callback set in showEmptyTitleDialog.
        binding.editTitle.error = null
    }

    // =============================================================================================

    override fun getLayoutId(): Int {
        // Layout whose generated binding class is FragmentFakeIconWidgetBinding.
        return R.layout.fragment_fake_icon_widget
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
