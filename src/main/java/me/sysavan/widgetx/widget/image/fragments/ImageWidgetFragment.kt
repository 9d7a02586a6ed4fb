/*
 * Edits a single image app widget: the user picks an image and adjusts alpha, corner radius or
 * circle shape, rotation and crop on a live preview, and may attach a tap action. Decodes run
 * through SimpleAsync and fill the shared bitmap, cropRect and binding.uri, which
 * processAndSaveWidget later reads to build or update the stored image and entity before
 * processWidget refreshes the widget. When the fragment is built from an existing entity,
 * setupViews copies its stored image and action back into the controls. Otherwise a new entity is
 * created at save time.
 */
package me.sysavan.widgetx.widget.image.fragments

import app.analytics.UmengAnalytics as AnalyticsTracker
import android.appwidget.AppWidgetManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.core.view.ViewCompat
import async.SimpleAsync
import me.sysavan.widgetx.widget.BackgroundSetup
import com.zhihu.matisse.MimeType
import me.sysavan.widgetx.view.WidgetBitmapDrawable
import app.io.md5
import java.io.File
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.FragmentImageWidgetBinding
import me.sysavan.widgetx.ui.common.fragments.ImageCropperFragment
import me.sysavan.widgetx.widget.BaseWidgetFragment
import me.sysavan.widgetx.widget.image.ImageWidget
import app.entity.ImageWidgetEntity
import app.entity.WidgetAction
import app.entity.WidgetImage
import app.progresspanel.ProgressPanel
import app.widget3.WidgetStore
import app.util.CacheUtils
import app.util.Logger
import app.util.booleanToInt
import app.util.getDescriptionText
import app.util.isOne
import app.util.minSide
import app.util.parseAction
import app.util.selectIfTrue
import app.util.toAlphaByte
import app.util.toAlphaFloat
import app.util.toFileUri
import app.util.toPercent

class ImageWidgetFragment : BaseWidgetFragment<FragmentImageWidgetBinding>() {
    /**
     * The record being edited, set only by the entity overload of newInstance; null means a new
     * widget, which picks the new/edit analytics event and whether createEntity runs on save.
     */
    private var entity: ImageWidgetEntity? = null

    /**
     * The tap action chosen for the widget, or null for none; it is passed to WidgetStore on save
     * and controls how the event views are shown.
     */
    private var action: WidgetAction? = null

    override fun getLayoutId(): Int {
        return R.layout.fragment_image_widget
    }

    /**
     * Saving needs a source uri for the md5 comparison in resolveImage, plus a bitmap, either
     * decoded into the field or still held by the preview drawable.
     */
    override fun canProcess(): Boolean {
        return binding.uri != null &&
            (bitmap != null || binding.ivImage.drawable is WidgetBitmapDrawable)
    }


    /**
     * Runs after saving: it asks ImageWidget to redraw this widget id and then reports success
     * through the callback with true.
     */
    override fun processWidget(callback: (appWidgetId: Int, success: Boolean) -> Unit) {
        dismissProgress()
        val manager = AppWidgetManager.getInstance(context)
        ImageWidget.updateWidget(requireContext(), manager, widgetId)
        callback(widgetId, true)
    }

    /**
     * The bitmap that will be saved. A fresh decode, a crop result or the echoed cached image
     * replaces it.
     */
    internal var bitmap: Bitmap? = null
    /**
     * Crop bounds from the last crop, or rebuilt from stored edges in applyImage; null means no
     * crop, and the saved edges then fall back to 0.
     */
    internal var cropRect: Rect? = null

    override fun processAndSaveWidget() {
        // If no decode has stored a bitmap yet, fall back to what the preview is showing.
        // canProcess has already required a uri and one of the two bitmap sources.
        if (bitmap == null) {
            if (binding.ivImage.drawable is WidgetBitmapDrawable) {
                bitmap = (binding.ivImage.drawable as WidgetBitmapDrawable).bitmap
            }
        }
        val image = resolveImage(bitmap!!, binding.uri!!)
        // An edited entity keeps its identity and only gets a new modifyTime; without one,
        // createEntity builds a fresh record bound to this widget id.
        val target = entity?.also {
            it.modifyTime = System.currentTimeMillis()
        } ?: createEntity()
        WidgetStore().saveImageWidget(action, image, target)
    }

    override fun setupListeners(savedInstanceState: Bundle?) {
        super.setupListeners(savedInstanceState)
        val label = "label_image_widget"
        val event = if (entity == null) {
            "image_widget_new"
        } else {
            "image_widget_edit"
        }
        AnalyticsTracker.onEvent(hostActivity, event, label)
    }

    override fun setupViews(savedInstanceState: Bundle?) {
        // Using the widget id as the transition name lets the shared-element enter transition
        // match the preview, and the postponed transition is resumed right after.
        ViewCompat.setTransitionName(binding.ivImage, widgetId.toString())
        hostActivity.supportStartPostponedEnterTransition()
        binding.layoutPreview.setOnClickListener {
            pickImage()
        }
        //  alpha模块
        binding.layoutAlpha.run {
            // The alpha panel writes straight to the preview view; the saved alpha is read back
            // from that view and converted with toAlphaByte.
            layoutPanel.addItemFromResource(
                "property_alpha",
                R.string.alpha_colon,
                255,
                255
            ).addChangeListener(object : ProgressPanel.ValueChangeListener {
                override fun onValueChanged(
                    value: Int,
                    key: String?,
                    isFromUser: Boolean
                ) {
                    binding.ivImage.alpha = value.toAlphaFloat()
                }
            })
        }
        // 样式模块
        binding.rbRect.run {
            // Rectangle is the default shape; only rbCircle has a listener, so the shape state
            // lives in ivImage.circle.
            isChecked = true
        }

        binding.rbCircle.run {
            setOnCheckedChangeListener { _, isChecked ->
                binding.ivImage.circle = isChecked
                // Toggling the circle shape also pushes the radius slider to its current maximum,
                // half the shorter bitmap side once an image is loaded.
                binding.layoutRadius.controller?.run {
                    previewValue(max)
                }
            }
        }

        binding.layoutRadius.run {
            // The radius value is applied to the preview in pixels, and bitmap.toPercent turns it
            // into a share of the bitmap when the image is saved.
            layoutPanel.addItemFromResource(
                "property_radius",
                R.string.radius_colon,
                0,
                360
            ).addChangeListener(object : ProgressPanel.ValueChangeListener {
                override fun onValueChanged(
                    value: Int,
                    key: String?,
                    isFromUser: Boolean
                ) {
                    binding.ivImage.radius = value
                }
            })
        }

        binding.layoutRotation.run {
            layoutPanel.addItemFromResource(
                "property_rotation",
                R.string.rotate_colon,
                0,
                360
            ).addChangeListener(object : ProgressPanel.ValueChangeListener {
                override fun onValueChanged(
                    value: Int,
                    key: String?,
                    isFromUser: Boolean
                ) {
                    binding.ivImage.degrees = value
                }
            })
        }
        // 背景
        BackgroundSetup.bind(requireContext(), binding.background.toggleGroup, binding.layoutPreview)

        binding.btnCrop.setOnClickListener {
            cropImage()
        }
        // 事件
        binding.btnEvent.run {
            setOnClickListener { addEvent() }
        }

        binding.btnDeleteEvent.run {
            setOnClickListener {
                // Clearing the action hides the event row. No tip is shown, because
                // refreshEventViews shows one only when an action is set.
                action = null
                refreshEventViews()
            }
        }
        // 回显
        entity?.image?.let {
            // Echo mode: restore the stored image and its settings into the preview and controls.
            applyImage(it)
        }
        parseAction(entity?.action).let {
            action = it
            if (action != null) {
                // A restored action updates the views without the "event added" tip.
                refreshEventViews(false)
            }
        }
    }


    private fun pickImage() {
        selectImage(MimeType.ofImage()) {
            loadImage(it)
        }
    }

    private fun loadImage(uri: Uri) {
        // The uri is stored first so that canProcess, resolveImage and cropImage all work on this
        // new selection.
        binding.uri = uri
        val activity = requireActivity()
        // Decodes the currently selected image off the main thread
        SimpleAsync(activity) {
            // The background block reads binding.uri at run time rather than the parameter, so it
            // decodes whatever is selected when it runs.
            binding.uri?.let { source ->
                activity.contentResolver.openInputStream(source)?.use { BitmapFactory.decodeStream(it) }
            }
        }.postResultSafely {
            bitmap = it
            binding.ivImage.setImageBitmap(it)
            binding.layoutRadius.controller?.run {
                // The radius limit is half the shorter side, so the largest radius rounds the
                // short edge fully, e.g. 800x600 gives a maximum of 300.
                setMax(Math.min(it.width, it.height) / 2)
            }
        }.setErrorHandler { }
    }

    fun createEntity(): ImageWidgetEntity {
        return ImageWidgetEntity().apply {
            appWidgetId = widgetId
            modifyTime = System.currentTimeMillis()
            createTime = System.currentTimeMillis()
            // New entities are stored with temp set to the integer form of false.
            temp = false.booleanToInt()
        }
    }

    private fun buildImageEntity(bitmap: Bitmap, md5: String, srcUri: Uri): WidgetImage {
        val timeStamp = System.currentTimeMillis().toString()
        // The rendered bitmap is cached under a timestamp name that also becomes the alias, while
        // the untouched source is copied to cache under its md5 so it can be reopened later.
        return CacheUtils.saveBitmap(hostActivity, timeStamp, bitmap).let {
            WidgetImage(
                path = it,
                originPath = CacheUtils.copyUriToCache(hostActivity, md5, srcUri),
                alpha = binding.ivImage.alpha.toAlphaByte(),
                rotation = binding.ivImage.degrees,
                radius = bitmap.toPercent(binding.ivImage.radius),
                isCircle = binding.ivImage.circle.booleanToInt(),
                md5 = md5,
                alias = timeStamp,
                left = cropRect?.left ?: 0,
                top = cropRect?.top ?: 0,
                right = cropRect?.right ?: 0,
                bottom = cropRect?.bottom ?: 0,
                createTime = System.currentTimeMillis(),
                modifyTime = System.currentTimeMillis()
            ).apply { logImageSettings(this) }
        }
    }

    private fun logImageSettings(image: WidgetImage) {
        // Each analytics event fires only when a setting differs from its default: alpha below
        // fully opaque 255, circle on, or radius or rotation above zero.
        if (image.alpha < 255) {
            AnalyticsTracker.onEvent(requireContext(), "image_widget_alpha", "label_image_widget")
        }
        if (image.isCircle.isOne()) {
            AnalyticsTracker.onEvent(requireContext(), "image_widget_circular", "label_image_widget")
        }
        if (image.radius > 0) {
            AnalyticsTracker.onEvent(requireContext(), "image_widget_radius", "label_image_widget")
        }
        if (image.rotation > 0) {
            AnalyticsTracker.onEvent(requireContext(), "image_widget_rotate", "label_image_widget")
        }
    }

    private fun cropImage() {
        AnalyticsTracker.onEvent(requireContext(), "image_widget_crop", "label_image_widget")
        val activity = requireActivity()
        // The cropper works on the original image of the current uri
        SimpleAsync(activity) {
            binding.uri?.let { source ->
                activity.contentResolver.openInputStream(source)?.use { BitmapFactory.decodeStream(it) }
            }
        }.postResultIfNotNull {
            // postResultIfNotNull skips the cropper when the stream could not be opened or
            // decoded.
            val fragment = ImageCropperFragment.newInstance(
                it,
                cropRect
            ) { croppedBitmap, rect ->
                bitmap = croppedBitmap
                // The crop result replaces both the bitmap to be saved and the crop bounds that
                // will be stored.
                cropRect = rect
                binding.ivImage.setImageBitmap(croppedBitmap)
            }
            fragment.attachToManager(hostActivity.supportFragmentManager)
        }
    }

    private fun resolveImage(bitmap: Bitmap, uri: Uri): WidgetImage {
        // The md5 of the source content decides whether this is the same image as the stored one.
        val sourceMd5 = hostActivity.contentResolver.openInputStream(uri).md5
        val current = entity?.image
        // A different source, or no stored image at all, means a new WidgetImage. The same source
        // reuses the stored record so that its md5 and originPath stay as they are.
        return if (sourceMd5 != current?.md5) {
            return buildImageEntity(bitmap, sourceMd5, uri)
        } else {
            current!!.updateExistingImage(bitmap)
        }
    }

    private fun WidgetImage.updateExistingImage(bitmap: Bitmap): WidgetImage {
        // The previous rendered file is deleted before a new timestamped one is written, so edits
        // don't leave old renders in the cache.
        File(path).takeIf { it.exists() }?.delete()
        val timeStamp = System.currentTimeMillis().toString()
        return this.apply {
            path = CacheUtils.saveBitmap(hostActivity, timeStamp, bitmap)
            alpha = binding.ivImage.alpha.toAlphaByte()
            rotation = binding.ivImage.degrees
            radius = bitmap.toPercent(binding.ivImage.radius)
            isCircle = binding.ivImage.circle.booleanToInt()
            left = cropRect?.left ?: 0
            right = cropRect?.right ?: 0
            top = cropRect?.top ?: 0
            bottom = cropRect?.bottom ?: 0
            modifyTime = System.currentTimeMillis()
            // The same analytics checks as for a new image run on the updated values.
            logImageSettings(this)
        }
    }

    override fun onConfirm(callback: (Int, Boolean) -> Unit) {
        super.onConfirm(callback)
        AnalyticsTracker.onEvent(requireContext(), "image_widget_confirm", "label_image_widget")
    }

    override fun onCancel(): Int {
        // Cancelling only logs an event and hands back the widget id to the caller.
        val id = widgetId
        AnalyticsTracker.onEvent(requireContext(), "image_widget_cancel", "label_image_widget")
        return id
    }

    private fun addEvent() {
        AnalyticsTracker.onEvent(requireContext(), "image_widget_add_event", "label_image_widget")
        showActionTypeDialog(
            action,
            arrayOf(0, 1, 11, -2, 10007, 8, 2, 3, 5, 6)
        ) {
            action = it
            refreshEventViews(true)
            if (it != null) {

                // The result event is logged only when a concrete action was chosen, not when the
                // dialog returned null.
                AnalyticsTracker.onEvent(requireContext(), "image_widget_add_event_result", "label_image_widget")
            }
        }
    }

    private fun refreshEventViews(showTip: Boolean = true) {
        // With no action the event row is hidden and the button reads "add"; otherwise the row
        // shows the action's description and the button reads "replace".
        binding.layoutEvent.visibility = selectIfTrue(action == null, View.GONE, View.VISIBLE)
        binding.btnEvent.text = selectIfTrue(action == null, getString(R.string.add_event), getString(R.string.replace_event))
        binding.tvEvent.text = action?.let { getDescriptionText(it, hostActivity) }
        if (action != null && showTip) {
            showTip(getString(R.string.event_is_added))
        }
    }

    private fun applyImage(image: WidgetImage) {
        // The preview is decoded from the cached rendered file at path, while binding.uri points
        // to the original copy when there is one, so cropping and md5 checks work on the source.
        image.path?.toFileUri()?.let {
            val imgUri = Uri.parse(it)
            val actualUri = image.originPath?.toFileUri()?.let { uriStr ->
                Uri.parse(uriStr)
            } ?: imgUri
            binding.uri = actualUri
            val activity = requireActivity()
            SimpleAsync(activity) {
                activity.contentResolver.openInputStream(imgUri)?.use { stream -> BitmapFactory.decodeStream(stream) }
            }
                .postResultSafely {
                    bitmap = it
                    // Missing left or top edges become 0 and missing right or bottom edges become
                    // the bitmap's size, so no stored crop means the full image.
                    cropRect = Rect(
                        image.left ?: 0,
                        image.top ?: 0,
                        image.right ?: it.width,
                        image.bottom ?: it.height
                    )
                    binding.ivImage.setImageBitmap(it)
                    binding.layoutRadius.controller?.run {
                        setMax(Math.min(it.width, it.height) / 2)
                    }
                    binding.layoutRadius.controller?.run {
                        // The radius maximum must be set before the stored radius is previewed;
                        // getRadius turns the stored value back into pixels for the bitmap's
                        // shorter side.
                        previewValue(image.getRadius(it.minSide()).toInt())
                    }
                }
                .setErrorHandler {
                    Logger.error(javaClass, it.message, it)
                }
        }
        binding.layoutAlpha.controller?.run {
            previewValue(image.alpha)
        }
        binding.layoutRotation.controller?.run {
            previewValue(image.rotation)
        }
        // Setting this runs the circle listener too, which also previews the radius at its
        // maximum.
        binding.rbCircle.isChecked = image.isCircle.isOne()
    }

    companion object {
        @JvmStatic
        fun newInstance(appWidgetId: Int): ImageWidgetFragment {
            return ImageWidgetFragment().apply {
                val bundle = Bundle()
                bundle.putInt("appWidgetId", appWidgetId)
                arguments = bundle
            }
        }

        @JvmStatic
        fun newInstance(imageWidgetEntity: ImageWidgetEntity): ImageWidgetFragment {
            return ImageWidgetFragment().apply {
                val bundle = Bundle()
                // The entity itself is not put in the bundle, only set on the instance, and a null
                // appWidgetId is stored as 0.
                bundle.putInt("appWidgetId", imageWidgetEntity.appWidgetId ?: 0)
                arguments = bundle
                this.entity = imageWidgetEntity
            }
        }
    }
}
