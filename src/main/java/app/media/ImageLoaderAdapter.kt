/*
 * Adapts the Matisse ImageEngine callbacks to the app's ImageLoader helpers. Each method ignores
 * the Context and forwards the ImageView and Uri, plus its size or placeholder arguments, to the
 * matching helper. The parameter order changes along the way: the view and Uri go first.
 */
package app.media

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.widget.ImageView
import com.zhihu.matisse.engine.ImageEngine
import app.io.ImageLoader.loadUriResized
import app.io.ImageLoader.loadUriResizedDefault
import app.io.ImageLoader.loadUriWithPlaceholder

class ImageLoaderAdapter : ImageEngine {
    override fun loadResizedDefault(context: Context, width: Int, height: Int, imageView: ImageView, value: Uri) {
        loadUriResizedDefault(imageView, value, width, height)
    }

    override fun loadResized(context: Context, width: Int, height: Int, imageView: ImageView, value: Uri) {
        loadUriResized(imageView, value, width, height)
    }

    override fun loadWithPlaceholder(context: Context, resId: Int, placeholderDrawable: Drawable, imageView: ImageView, value: Uri) {
        loadUriWithPlaceholder(imageView, value, resId, placeholderDrawable)
    }

    /**
     * This calls the same helper as loadWithPlaceholder, so both placeholder variants behave
     * identically.
     */
    override fun loadWithPlaceholderDefault(context: Context, resId: Int, placeholderDrawable: Drawable, imageView: ImageView, value: Uri) {
        loadUriWithPlaceholder(imageView, value, resId, placeholderDrawable)
    }

    /**
     * Returns true unconditionally, whatever image is being loaded.
     */
    override fun isAnimated(): Boolean {
        return true
    }
}
