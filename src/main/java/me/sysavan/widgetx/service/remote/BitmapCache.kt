/*
 * Caches decoded bitmaps by Int key, counting each entry's size in kilobytes, so maxSize must also
 * be given in kilobytes.
 */
package me.sysavan.widgetx.service.remote

import android.graphics.Bitmap
import android.util.LruCache

/**
 * 图片缓存
 */
class BitmapCache(maxSize: Int) : LruCache<Int, Bitmap>(maxSize) {
    override fun sizeOf(key: Int, value: Bitmap): Int {
        return value.allocationByteCount / 1024
    }

    override fun create(key: Int): Bitmap? {
        return null
    }

    override fun entryRemoved(evicted: Boolean, key: Int, oldValue: Bitmap, newValue: Bitmap?) {
    }
}
