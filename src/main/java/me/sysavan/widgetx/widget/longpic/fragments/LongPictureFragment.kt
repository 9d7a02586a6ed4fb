/*
 * Lets the user pick a long image, set its transparency and save it as a long-picture widget,
 * either new or as an edit of a passed ImageWidgetEntity. The chosen image lives in binding.uri
 * and the chosen transparency in the grid view's alpha, and the save code reads both back from
 * there. canProcess gates saving, processAndSaveWidget persists the entity and image, and
 * processWidget redraws the widget.
 */
package me.sysavan.widgetx.widget.longpic.fragments

import me.sysavan.widgetx.widget.BackgroundSetup
import android.appwidget.AppWidgetManager
import android.net.Uri
import android.os.Bundle
import androidx.core.net.toUri
import androidx.core.view.ViewCompat
import app.adapters.LongPictureAdapter
import app.analytics.UmengAnalytics as AnalyticsTracker
import com.zhihu.matisse.MimeType
import app.entity.ImageWidgetEntity
import app.entity.WidgetImage
import app.io.HashUtils
import me.sysavan.widgetx.R
import app.util.CacheUtils
import app.util.booleanToInt
import app.util.toAlphaByte
import app.util.toAlphaFloat
import app.util.toFileUri
import app.widget3.WidgetStore
import me.sysavan.widgetx.databinding.FragmentLongPictureWidgetBinding
import me.sysavan.widgetx.widget.BaseWidgetFragment
import me.sysavan.widgetx.widget.longpic.LongPictureWidget

class LongPictureFragment : BaseWidgetFragment<FragmentLongPictureWidgetBinding>() {

    /**
     * Set only by the entity form of newInstance; null means a new widget, which selects the
     * analytics event and the save path.
     */
    private var widgetEntity: ImageWidgetEntity? = null

    override fun getLayoutId(): Int = R.layout.fragment_long_picture_widget

    override fun canProcess(): Boolean {
        // Saving is allowed only once an image has been picked, or restored from an edited entity.
        return binding.uri != null
    }

    override fun processWidget(callback: (widgetId: Int, success: Boolean) -> Unit) {
        dismissProgress()
        val widgetManager = AppWidgetManager.getInstance(context)
        val context = requireContext()
        // No saving happens here; this only asks LongPictureWidget to redraw widgetId and then
        // always reports success.
        LongPictureWidget.updateWidget(context, widgetManager, widgetId)
        callback(widgetId, true)
    }

    override fun processAndSaveWidget() {
        // An edit keeps the same entity and bumps its modifyTime, while a new widget gets a fresh
        // entity.
        var widgetEntity = this.widgetEntity
        if (widgetEntity == null) {
            widgetEntity = createWidgetEntity()
        } else {
            widgetEntity.modifyTime = System.currentTimeMillis()
        }
        // Requires binding.uri to be set, which canProcess checks; a null here throws.
        val image = resolveImage(binding.uri!!)
        WidgetStore().saveImageWidget(null, image, widgetEntity)
    }

    override fun setupListeners(savedInstanceState: Bundle?) {
        super.setupListeners(savedInstanceState)
        if (widgetEntity == null) {
            AnalyticsTracker
                .trackEvent(
                    hostActivity,
                    "long_picture_widget_new",
                    "label_image_widget"
                )
        } else {
            AnalyticsTracker
                .trackEvent(hostActivity, "long_picture_widget_edit", "label_image_widget")
        }
    }

    /**
     * 跟踪透明度调整事件
     */
    private fun trackAlphaChange(image: WidgetImage) {
        // Only an alpha below 255 is reported, so a fully opaque image sends no event.
        if (image.alpha < 255) {
            AnalyticsTracker
                .trackEvent(hostActivity, "long_picture_widget_alpha", "label_long_pic_widget")
        }
    }

    private fun resolveImage(uri: Uri): WidgetImage {
        val fileName = System.currentTimeMillis().toString()
        val imageMd5 = HashUtils.md5Stream(
            hostActivity.contentResolver.openInputStream(
                uri
            )
        )
        val image: WidgetImage
        // Comparing content hashes, not URIs, spots an unchanged picture even if it was picked
        // again. With no edited entity the right side is null, so a new image is always made. When
        // only the alpha changed, the old WidgetImage and its alias are kept; only alpha and
        // modifyTime are updated, and no alpha event is sent.
        image = if (imageMd5 == widgetEntity?.image?.md5) {
            // 和编辑前的图片没有变化，透明度调整
            // 不修改文件名以便使用缓存
            widgetEntity!!.image!!.also {
                // The slider writes its value only into the grid view's alpha, so that view
                // property is read back here as a byte.
                it.alpha = binding.gridView.alpha.toAlphaByte()
                it.modifyTime = System.currentTimeMillis()
            }
        } else {
            // 图片变更，创建对象
            createImage(imageMd5, uri, fileName)
        }
        return image
    }

    private fun createWidgetEntity(): ImageWidgetEntity {
        return ImageWidgetEntity().apply {
            appWidgetId = widgetId
            modifyTime = System.currentTimeMillis()
            createTime = System.currentTimeMillis()
            // The entity (imageType) and its WidgetImage (type) both use 2 and should stay in step.
            imageType = 2
            temp = false.booleanToInt()
        }
    }

    private fun createImage(md5: String, originUri: Uri, fileName: String): WidgetImage {
        // The picked content is copied into the app cache with its hash passed along, and the
        // returned internal path, not the picked URI, is saved as originPath.
        val internalPath = CacheUtils.copyUriToCache(hostActivity, md5, originUri)
        val image = WidgetImage(
            originPath = internalPath,
            alpha = binding.gridView.alpha.toAlphaByte(),
            md5 = md5,
            alias = fileName,
            createTime = System.currentTimeMillis(),
            modifyTime = System.currentTimeMillis(),
            type = 2
        )
        trackAlphaChange(image)
        return image
    }

    private fun pickImage() {
        val mimeTypes: Set<MimeType> = MimeType.ofImage()
        // A pick replaces both the stored uri and the preview adapter, so the grid shows the image
        // that will be saved.
        selectImage(mimeTypes) { uri: Uri ->
            binding.uri = uri
            binding.gridView.adapter = LongPictureAdapter(uri, hostActivity)
        }
    }

    override fun setupViews(savedInstanceState: Bundle?) {
        // The grid view is named by widgetId before the postponed enter transition starts, so a
        // shared-element transition using that name can find it.
        ViewCompat.setTransitionName(binding.gridView, widgetId.toString())
        hostActivity.supportStartPostponedEnterTransition()
        binding.layoutPreview.setOnClickListener { v -> pickImage() }
        binding.gridView.setOnItemClickListener { parent, view, position, id -> pickImage() }
        val panel = binding.layoutAlpha.layoutPanel
        panel.addItemFromResource(
            "property_alpha",
            R.string.alpha_colon,
            255,
            255
        ).addChangeListener { value, text, fromUser ->
            binding.gridView.alpha = value.toAlphaFloat()
        }
        BackgroundSetup.bind(
            requireContext(),
            binding.background.toggleGroup,
            binding.layoutPreview
        )

        // Edit mode restores the saved alpha and image; an entity without an image leaves the
        // screen as it would be for a new widget.
        widgetEntity?.let { entity ->
            val image = entity.image ?: return@let
            // 显示透明度
            binding.layoutAlpha.controller?.previewValue(image.alpha)
            // 显示已选图片
            image.originPath?.let {
                // The cached file path becomes a file URI, so canProcess passes and resolveImage
                // can hash the cached copy.
                val uri = it.toFileUri().toUri()
                binding.uri = uri
                binding.gridView.adapter = LongPictureAdapter(uri, hostActivity)
            }
        }
    }

    override fun onCancel(): Int {
        val widgetId = widgetId
        val context = requireContext()
        AnalyticsTracker
            .trackEvent(context, "long_picture_widget_cancel", "label_long_pic_widget")
        return widgetId
    }

    override fun onConfirm(callback: (widgetId: Int, success: Boolean) -> Unit) {
        super.onConfirm(callback)
        val context = requireContext()
        AnalyticsTracker
            .trackEvent(context, "long_picture_widget_confirm", "label_long_pic_widget")
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        @JvmStatic
        fun newInstance(appWidgetId: Int): LongPictureFragment {
            val fragment = LongPictureFragment()
            val extras = Bundle()
            extras.putInt("appWidgetId", appWidgetId)
            fragment.arguments = extras
            return fragment
        }

        @JvmStatic
        fun newInstance(widgetEntity: ImageWidgetEntity): LongPictureFragment {
            val fragment = LongPictureFragment()
            fragment.widgetEntity = widgetEntity
            val extras = Bundle()
            extras.putInt(
                "appWidgetId",
                widgetEntity.appWidgetId ?: 0
            )
            fragment.arguments = extras
            return fragment
        }
    }
}
