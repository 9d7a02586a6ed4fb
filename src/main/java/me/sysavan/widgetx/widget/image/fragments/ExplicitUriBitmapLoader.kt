/*
 * Supplies a thumbnail bitmap on demand from a URI fixed when the loader is built, with no
 * fragment involved.
 */
package me.sysavan.widgetx.widget.image.fragments

import android.graphics.Bitmap
import android.net.Uri
import androidx.fragment.app.FragmentActivity
import app.io.ImageLoader

class ExplicitUriBitmapLoader(
    private val activity: FragmentActivity,
    private val uri: Uri
) : () -> Bitmap? {
    override fun invoke(): Bitmap? {
        return ImageLoader.fetchThumbnailBitmap(activity, uri)
    }
}
