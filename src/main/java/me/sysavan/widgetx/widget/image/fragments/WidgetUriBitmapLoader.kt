/*
 * Supplies a thumbnail bitmap on demand from the fragment binding's URI, read at call time and
 * passed on unchecked even if null.
 */
package me.sysavan.widgetx.widget.image.fragments

import android.graphics.Bitmap
import androidx.fragment.app.FragmentActivity
import app.io.ImageLoader

class WidgetUriBitmapLoader(
    private val activity: FragmentActivity,
    private val fragment: ImageWidgetFragment
) : () -> Bitmap? {
    override fun invoke(): Bitmap? {
        return ImageLoader.fetchThumbnailBitmap(activity, fragment.binding.uri)
    }
}
