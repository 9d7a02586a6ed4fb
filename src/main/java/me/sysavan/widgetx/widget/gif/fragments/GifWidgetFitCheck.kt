/*
 * A callable that fills the fragment's frameCache from the GIF through cacheGifFrames and returns
 * that nullable Boolean unchanged.
 */
package me.sysavan.widgetx.widget.gif.fragments

import app.util.cacheGifFrames
import pl.droidsonroids.gif.GifDrawable

class GifWidgetFitCheck(val gif: GifDrawable, val fragment: GifWidgetFragment) : () -> Boolean? {
    override fun invoke(): Boolean? {
        return gif.cacheGifFrames(
            fragment.frameCache
        )
    }


}
