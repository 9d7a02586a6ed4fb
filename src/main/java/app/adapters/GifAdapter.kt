/*
 * Shows each frame of a GIF as its own list row, with the row count taken from the drawable's
 * frame count. Each row first looks up its position in the shared frame cache. It seeks the
 * drawable to that frame only when the cache has no entry or the cached bitmap has been recycled.
 */
package app.adapters

import android.graphics.Bitmap
import android.util.LruCache
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import me.sysavan.widgetx.R
import pl.droidsonroids.gif.GifDrawable

/**
 * gifDrawable is a var, and getCount reads numberOfFrames on every call, so assigning another
 * drawable changes the row count.
 */
class GifAdapter(var gifDrawable: GifDrawable, private val frameCache: LruCache<Int, Bitmap>) : BaseAdapter() {
    override fun getItem(position: Int): Int = position

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getCount(): Int {
        return gifDrawable.numberOfFrames
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val holder: GifViewHolder
        if (convertView == null) {
            val rootView = LayoutInflater.from(parent.context).inflate(R.layout.layout_single_image, parent, false)
            rootView.tag = GifViewHolder(rootView)
            holder = rootView.tag as GifViewHolder
        } else {
            holder = convertView.tag as GifViewHolder
        }

        val bitmap = frameCache[position]
        // A recycled bitmap can't be drawn, so it is handled the same as a cache miss.
        if (bitmap == null || bitmap.isRecycled) {
            holder.image.setImageBitmap(gifDrawable.seekToFrameAndGet(position))
        } else {
            holder.image.setImageBitmap(frameCache[position] ?: gifDrawable.seekToFrameAndGet(position))
        }
        return holder.rootView
    }

    internal class GifViewHolder(val rootView: View) {
        val image: ImageView = rootView.findViewById(R.id.iv)!!
    }
}
