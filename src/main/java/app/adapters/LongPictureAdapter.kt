/*
 * Cuts a tall image into square slices, one list row each, and decodes only the region a row needs
 * rather than the whole picture. The constructor reads the image bounds once to fix the slice
 * size, sample size and total height. getCount derives the row count from these values. getView
 * reopens the Uri for every row and decodes that row's region downsampled.
 */
package app.adapters

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.graphics.Rect
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.BaseAdapter
import android.widget.ImageView
import me.sysavan.widgetx.R

class LongPictureAdapter(val uri: Uri, private val context: Context) : BaseAdapter() {
    var sliceHeight = 0
    var sampleSize = 1 // 预览删减比例
    var imageHeight = 0

    init {
        // Bounds-only decoding fills outWidth and outHeight without allocating pixels. If
        // openInputStream returns null, all three fields keep their defaults and getCount returns
        // 0.
        context.contentResolver.openInputStream(uri)?.use {
            val bitmapOptions = BitmapFactory.Options()
            bitmapOptions.inJustDecodeBounds = true
            BitmapFactory.decodeStream(it, null, bitmapOptions)
            val outHeight = bitmapOptions.outHeight
            val outWidth = bitmapOptions.outWidth

            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val screenWidth = windowManager.defaultDisplay.width
            // Integer division gives the downsampling factor: a 2160 px wide image on a 1080 px
            // screen gives 2. An image narrower than the screen gives 0, which is raised to 1.
            sampleSize = outWidth / screenWidth
            if (sampleSize <= 0) sampleSize = 1

            // The slice height equals the image width, so each slice is square before sampling.
            sliceHeight = outWidth
            imageHeight = outHeight
        }
    }

    override fun getItem(position: Int): Nothing? {
        return null
    }

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getCount(): Int {
        if (imageHeight == 0) return 0
        // Rounds up so a partial last slice still gets a row: a height of 5000 with a slice of
        // 2160 gives 2 full slices plus 1.
        var count = imageHeight / sliceHeight
        if (imageHeight % sliceHeight != 0) count++
        return count
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var holder: LongPictureViewHolder
        if (convertView == null) {
            val rootView = LayoutInflater.from(context).inflate(R.layout.layout_single_image_fit, parent, false)
            holder = LongPictureViewHolder(rootView)
            holder.rootView.tag = holder
        } else {
            holder = convertView.tag as LongPictureViewHolder
        }

        context.contentResolver.openInputStream(uri)?.use {
            val brd = BitmapRegionDecoder.newInstance(it, true) // 解码后释放
            val top = sliceHeight * position
            var bottom = sliceHeight * (position + 1)
            // 到底部了
            if (bottom > imageHeight) {
                bottom = imageHeight
            }
            val rect = Rect(0, top, sliceHeight, bottom)
            val options = BitmapFactory.Options()
            options.inSampleSize = sampleSize
            // The decoder is recycled in finally, so it is released even when decodeRegion throws.
            val bitmap = try { brd?.decodeRegion(rect, options) } finally { brd?.recycle() }
            if (bitmap == null) return holder.rootView
            holder.image.setImageBitmap(bitmap)
            // The row height follows the decoded bitmap, whose height already reflects
            // inSampleSize.
            holder.image.layoutParams.height = bitmap.height
        }
        return holder.rootView
    }

    internal class LongPictureViewHolder(val rootView: View) {
        val image: ImageView = rootView.findViewById(R.id.iv)!!
    }
}
