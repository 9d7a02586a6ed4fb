/*
 * Opens the image cropper for a bitmap, passing the previous crop rect, which may be null, and the
 * canvas rect from the fragment's callback. The result goes to a CropResultListener, and the
 * cropper is attached to the host activity's fragment manager.
 */
package me.sysavan.widgetx.widget.element.fragments

import android.graphics.Bitmap
import android.graphics.Rect

import androidx.fragment.app.FragmentActivity

import me.sysavan.widgetx.ui.common.fragments.ImageCropperFragment

class ShowCropperFunction(
    private val rect: Rect?,
    private val fragment: PictureElementOptionFragment,
    private val activity: FragmentActivity
) : (Bitmap) -> Unit {
    private fun showCropper(bitmap: Bitmap) {
        ImageCropperFragment.newInstance(
            bitmap,
            rect,
            fragment.callback.canvasRect(),
            CropResultListener(fragment, activity)
        )
            .attachToManager(fragment.hostActivity.supportFragmentManager)
    }

    override fun invoke(bitmap: Bitmap) {
        showCropper(bitmap)
    }
}
