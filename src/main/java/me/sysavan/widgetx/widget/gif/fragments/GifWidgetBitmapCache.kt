/*
 * An LRU cache of bitmaps keyed by Int, whose maxSize counts kilobytes because sizeOf measures
 * each entry in KB.
 */
package me.sysavan.widgetx.widget.gif.fragments

import android.graphics.Bitmap
import android.util.LruCache

class GifWidgetBitmapCache(
    maxSize: Int
) : LruCache<Int, Bitmap>(maxSize) {
    public override fun create(key: Int): Bitmap? {
        return null
    }

    /**
     * Integer division means a 4,000,000-byte bitmap counts as 3906 and one under 1024 bytes
     * counts as 0.
     */
    public override fun sizeOf(key: Int, value: Bitmap): Int {
        // 一张位图多少K
        return value.allocationByteCount / 1024
    }

    public override fun entryRemoved(evicted: Boolean, key: Int, oldValue: Bitmap, newValue: Bitmap?) {
    }

}
