/*
 * Edits one widget background element with sliders for alpha and corner radius, a color picker, an
 * image picker, a crop button and a reset button. Each control writes straight into the
 * ElementBackground looked up through the host, then calls the matching BackgroundHost method so
 * the host can react. The host comes from the parent ElementWidgetFragment and the element from
 * the unique id in the arguments, so the fragment must be built with newInstance and placed inside
 * that parent. Picking an image resets the crop state, and cropping decodes the stored uri again
 * and writes the chosen rect back into the element.
 */
package me.sysavan.widgetx.widget.element.fragments

import android.graphics.Bitmap
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import app.analytics.UmengAnalytics as AnalyticsTracker
import app.entity.ElementBackground
import app.entity.WidgetImage
import app.io.ImageLoader
import app.progresspanel.ProgressPanel
import app.widget.dialog.DialogHelper
import async.SimpleAsync
import me.sysavan.base.BaseFragment
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.FragmentElementBackgroundBinding
import me.sysavan.widgetx.ui.common.fragments.ImageCropperFragment
import me.sysavan.widgetx.widget.element.ElementWidgetConfigureActivity

/**
 * 小组件背景编辑
 */
class ElementBackgroundFragment : BaseFragment<ElementWidgetConfigureActivity, FragmentElementBackgroundBinding>() {
    companion object Factory {
        const val ARG_UNIQUE_ID = "unique_id"

        /**
         * Stores the unique id under ARG_UNIQUE_ID; the element getter reads it from there and
         * throws when the fragment has no arguments.
         */
        fun newInstance(uniqueId: Long): ElementBackgroundFragment = ElementBackgroundFragment().apply {
            arguments = Bundle().apply {
                putLong(ARG_UNIQUE_ID, uniqueId)
            }
        }
    }

    override fun getLayoutId(): Int = R.layout.fragment_element_background

    /**
     * Resolved again through the host on every read, so each handler writes to whatever element
     * the host returns for this id at that moment.
     */
    val element: ElementBackground
        get() = host.findElement(arguments?.getLong(ARG_UNIQUE_ID) ?: throw RuntimeException())

    /**
     * Throws unless the parent fragment is an ElementWidgetFragment; createBackgroundCallback is
     * called again on each read.
     */
    val host: BackgroundHost
        get() = (parentFragment as? ElementWidgetFragment ?: throw RuntimeException()).createBackgroundCallback()

    override fun setupViews(savedInstanceState: Bundle?) {
        // The alpha slider starts at the stored alpha, or 255 when none is set, and each change is
        // written to the element before the host is told.
        binding.layoutAlpha.layoutPanel.addItemFromResource(
            "property_alpha",
            R.string.alpha_colon,
            element.alpha ?: 255,
            255
        ).addChangeListener(object : ProgressPanel.ValueChangeListener {
            override fun onValueChanged(value: Int, key: String?, fromUser: Boolean) {
                element.alpha = value
                host.onAlphaChanged(element)
            }
        })
        // The radius slider starts at the stored radius, or 0 when unset, and keeps the same
        // write-then-notify order as alpha.
        binding.layoutRadius.layoutPanel.addItemFromResource(
            "property_radius",
            R.string.radius_colon,
            element.radius ?: 0,
            500
        ).addChangeListener(object : ProgressPanel.ValueChangeListener {
            override fun onValueChanged(value: Int, key: String?, fromUser: Boolean) {
                element.radius = value
                host.onRadiusChanged(element)
            }
        })

        // The picker gets viewBackgroundColor along with the title; the chosen color is stored on
        // the element and the host notified.
        binding.layoutBackgroundColor.setOnClickListener {
            DialogHelper.showColorPicker(
                requireFragmentManager(),
                binding.viewBackgroundColor,
                getString(R.string.background_color)
            ) {
                element.color = it
                host.onColorChanged(element)
            }
        }
        binding.layoutBackgroundImage.setOnClickListener {
            // The thumbnail loads off the main thread, and only once it arrives are the uri, the
            // bitmap and a fresh WidgetImage set together. That drops any earlier crop rect, and
            // the host is then told through onClear.
            host.pickImage { uri ->
                SimpleAsync(requireActivity()) {
                    ImageLoader.fetchThumbnailBitmap(requireContext(), uri)
                }.postResultSafely { bitmap ->
                    element.uri = uri
                    element.bitmap = bitmap
                    element.image = WidgetImage()
                    host.onClear()
                }.setErrorHandler { }
            }
        }
        binding.btnCrop.setOnClickListener {
            // Cropping needs both a picked uri and its WidgetImage, and without either the click
            // does nothing. The previous crop rect is passed so the cropper can start from it.
            val uri = element.uri ?: return@setOnClickListener
            val image = element.image ?: return@setOnClickListener
            cropImage(uri, image.cropRect())
        }
        binding.btnReset.setOnClickListener {
            host.onReset(element)
        }
    }

    /**
     * 裁剪背景图片
     */
    fun cropImage(uri: Uri, rect: Rect?) {
        // Logged on every crop request before decoding, so it counts attempts even when decoding
        // yields no bitmap.
        AnalyticsTracker.trackEvent(
            requireContext(),
            "element_widget_crop",
            "label_element_widget"
        )
        // The activity is captured once so the background task and the later result event use the
        // same instance.
        val activity = requireActivity()
        SimpleAsync(activity) {
            // The image is decoded again from the uri instead of reusing the thumbnail, and the
            // cropper opens only when decoding returns a bitmap.
            ImageLoader.decodeSampledBitmap(activity, uri)
        }.postResultIfNotNull { bitmap ->
            ImageCropperFragment.newInstance(
                bitmap,
                rect,
                host.getDefaultCropRect(),
                object : ImageCropperFragment.ImageCropperCallback {
                    override fun onCropped(croppedBitmap: Bitmap, r: Rect) {
                        // The crop rect is copied field by field into the element's WidgetImage,
                        // if it has one, so a later crop starts from it. The cropped bitmap
                        // replaces the element's bitmap either way.
                        element.image?.run {
                            left = r.left
                            right = r.right
                            top = r.top
                            bottom = r.bottom
                        }
                        element.bitmap = croppedBitmap
                        host.onImageCropped(element)
                        AnalyticsTracker.trackEvent(
                            activity,
                            "element_widget_crop_result",
                            "label_element_widget"
                        )
                    }
                }).attachToManager(hostActivity.supportFragmentManager)
        }
    }

    //region 宿主
    /**
     * 背景编辑事件宿主
     */
    interface BackgroundHost {
        /** 选择图片 */
        fun pickImage(callback: (Uri) -> Unit)

        /** 查找元素 */
        fun findElement(uniqueId: Long): ElementBackground

        /** 获取默认裁剪尺寸 */
        fun getDefaultCropRect(): Rect

        /** 重置背景 */
        fun onReset(element: ElementBackground)

        /** 背景颜色改变 */
        fun onColorChanged(element: ElementBackground)

        /** 透明度改变 */
        fun onAlphaChanged(element: ElementBackground)

        /** 圆角改变 */
        fun onRadiusChanged(element: ElementBackground)

        /** 图片裁剪 */
        fun onImageCropped(element: ElementBackground)

        /** 更换图片后回调 */
        fun onClear()
    }
    //endregion 宿主
}
