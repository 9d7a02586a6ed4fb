/*
 * Wraps ImageLoader.loadBitmap as a no-argument function returning a nullable bitmap for the given
 * uri.
 */
package me.sysavan.widgetx.widget.element.fragments

import android.graphics.Bitmap
import android.net.Uri

import androidx.fragment.app.FragmentActivity

import app.io.ImageLoader

class LoadBitmapFunction(private val activity: FragmentActivity, private val uri: Uri) : () -> Bitmap? {
    override fun invoke(): Bitmap? {
        return ImageLoader.loadBitmap(activity,uri)
    }
}
