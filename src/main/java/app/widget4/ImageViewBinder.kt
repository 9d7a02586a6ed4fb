/*
 * Subclasses define how bind configures the ImageView they are given.
 */
package app.widget4

import android.widget.ImageView

abstract class ImageViewBinder {
    abstract fun bind(imageView: ImageView)
}
