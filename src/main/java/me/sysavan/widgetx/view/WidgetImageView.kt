/*
 * Shows bitmaps through a WidgetBitmapDrawable that carries the view's degrees, radius and circle
 * settings. Bitmaps and BitmapDrawables handed to the view are rewrapped with the current size and
 * settings, while the setters push changes into the drawable already shown. It also memoizes
 * findViewById results by id.
 */
package me.sysavan.widgetx.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatImageView

class WidgetImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    AppCompatImageView(context, attrs, defStyleAttr) {

    /**
     * Holds views found by getCachedView until clearViewCache empties it.
     */
    private val viewCache: MutableMap<Int, View> = mutableMapOf()

    var degrees: Int = 0
        set(value) {
            val currentDrawable = super.getDrawable()
            if (currentDrawable is WidgetBitmapDrawable) {
                currentDrawable.setDegrees(value)
                super.invalidate()
            }
            // Stored even when no WidgetBitmapDrawable is shown, so the next wrapped bitmap picks
            // up this value.
            field = value
        }
    var radius: Int = 0
        set(value) {
            val currentDrawable = super.getDrawable()
            if (currentDrawable is WidgetBitmapDrawable) {
                currentDrawable.setRadius(value)
                super.invalidate()
            }
            field = value
        }
    var circle: Boolean = false
        set(value) {
            val currentDrawable = super.getDrawable()
            if (currentDrawable is WidgetBitmapDrawable) {
                currentDrawable.setCircle(value)
                super.invalidate()
            }
            field = value
        }

    private fun setWidgetImageDrawable(bitmap: Bitmap) {
        // Takes width and height as they are at call time; before the view is laid out both are 0.
        setImageDrawable(WidgetBitmapDrawable(bitmap, width, height).apply {
            setDegrees(degrees)
            setRadius(radius)
            setCircle(circle)
        })
    }

    override fun setImageBitmap(bitmap: Bitmap?) {
        // A null bitmap is ignored, leaving the current drawable in place.
        if (bitmap != null) {
            setWidgetImageDrawable(bitmap)
        }
    }


    override fun setImageDrawable(drawable: Drawable?) {
        if (drawable is BitmapDrawable) {
            val bitmap = drawable.bitmap
            setWidgetImageDrawable(bitmap)
        } else {
            super.setImageDrawable(drawable)
        }
    }

    fun clearViewCache() {
        viewCache.clear()
    }

    fun getCachedView(id: Int): View? {
        // A lookup that findViewById cannot resolve is not stored, so later calls for that id
        // search again.
        return viewCache[id] ?: findViewById<View>(id)?.apply {
            viewCache[id] = this
        }
    }
}
