package me.sysavan.widgetx.widget.gif.fragments

import util.cacheGifFrames
import pl.droidsonroids.gif.f_2

class GifWidgetFitCheck(val gif: f_2, val fragment: GifWidgetFragment) : () -> Boolean? {
    override fun invoke(): Boolean? {
        // Returns the result of caching this gif's frames into the fragment's frameCache.
        return gif.cacheGifFrames(
            fragment.frameCache
        )
    }


}
