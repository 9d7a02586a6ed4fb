/*
 * Handles the cropper's result for a picture element. It copies the crop edges into the image
 * settings, stores the cropped bitmap, and reprocesses blur or shadow when needed. It then resizes
 * the element to fit the cropped bitmap and notifies the fragment's callback.
 */
package me.sysavan.widgetx.widget.element.fragments

import android.graphics.Bitmap
import android.graphics.Rect

import androidx.fragment.app.FragmentActivity

import app.analytics.UmengAnalytics as AnalyticsTracker

import kotlin.math.min

import me.sysavan.widgetx.ui.common.fragments.ImageCropperFragment

class CropResultListener(private val fragment: PictureElementOptionFragment, private val activity: FragmentActivity) :
    ImageCropperFragment.ImageCropperCallback {
    override fun onCropped(bitmap: Bitmap, cropRect: Rect) {
        // With no image settings the edges are not stored, but the bitmap and size are still
        // updated.
        fragment.element.image?.let {
            it.left = cropRect.left
            it.right = cropRect.right
            it.top = cropRect.top
            it.bottom = cropRect.bottom
        }
        // The scale is taken against the element's old box so the crop fits inside it at its own
        // aspect ratio. For example, a 300x200 element with a 600x300 crop gives min(0.5, 0.667) =
        // 0.5, so the element becomes 300x150.
        val minScale =
            min(fragment.element.width / bitmap.width, fragment.element.height / bitmap.height)

        fragment.element.bitmap = bitmap
        val shadow = fragment.element.image?.shadow ?: 0
        val blur = fragment.element.image?.blur ?: 0
        // A missing image counts as zero shadow and zero blur. This runs while width and height
        // still hold the old box.
        if (fragment.element.blurCache != null && (shadow > 0 || blur > 0)) {
            fragment.tryProcessBitmap(shadow)
        }
        fragment.element.width = bitmap.width * minScale
        fragment.element.height = bitmap.height * minScale

        fragment.callback.updateElement(fragment.element)
        AnalyticsTracker.logEvent(activity, "element_widget_crop_result", "label_element_widget")
    }
}
