/*
 * Applies a crop result to the image widget fragment: it stores the crop rectangle and bitmap,
 * shows the bitmap, caps the radius control, then logs an analytics event.
 */
package me.sysavan.widgetx.widget.image.fragments

import android.graphics.Bitmap
import android.graphics.Rect
import app.analytics.UmengAnalytics as AnalyticsTracker
import me.sysavan.widgetx.ui.common.fragments.ImageCropperFragment

class CropResultListener(private val fragment: ImageWidgetFragment) :
    ImageCropperFragment.ImageCropperCallback {
    override fun onCropped(bitmap: Bitmap, cropRect: Rect) {
        fragment.cropRect = cropRect
        fragment.bitmap = bitmap
        fragment.binding.ivImage.setImageBitmap(bitmap)
        // The radius maximum is half the shorter side of the bitmap, so a 300x200 bitmap gives
        // 100.
        fragment.binding.layoutRadius.controller?.setMax(bitmap.width.coerceAtMost(bitmap.height) / 2)
        AnalyticsTracker.logEvent(
            fragment.requireContext(),
            "image_widget_crop_result",
            "label_image_widget"
        )
    }
}
