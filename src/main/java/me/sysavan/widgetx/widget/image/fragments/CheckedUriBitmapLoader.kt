/*
 * Supplies a thumbnail bitmap on demand from the fragment binding's URI, read at call time; a null
 * URI throws.
 */
package me.sysavan.widgetx.widget.image.fragments

import android.graphics.Bitmap
import androidx.fragment.app.FragmentActivity
import app.io.ImageLoader

class CheckedUriBitmapLoader(
    private val activity: FragmentActivity,
    private val fragment: ImageWidgetFragment
) : () -> Bitmap? {
    override fun invoke(): Bitmap? {
        return ImageLoader.fetchThumbnailBitmap(activity, fragment.binding.uri!!)
    }
}
