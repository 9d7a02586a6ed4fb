/*
 * Splits one image into a row-by-col grid of tiles for a GridView. onDataSetChanged loads the
 * entity through MultiBlockItemLoader and stores the file Uri of its originPath. It reads only the
 * image bounds to fix the area (the crop rect or the whole image) and a shared sampleSize.
 * getViewAt reopens the Uri for each tile, decodes just that tile's rectangle at the sample size,
 * rounds the outer corner of corner tiles and attaches the tile's action. getCount is row times
 * col, so positions cover the grid row by row.
 */
package me.sysavan.widgetx.service.remote

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.graphics.Rect
import android.net.Uri
import android.util.Log
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import app.entity.MultiBlockWidgetEntity
import app.util.roundBottomLeft
import app.util.roundBottomRight
import app.util.roundTopLeft
import app.util.roundTopRight
import app.util.toFileUri
import me.sysavan.widgetx.R
import me.sysavan.widgetx.widget.multiblock.MultiBlockItemLoader
import kotlin.math.min

/**
 * 多块组件的service：GridView 的每一项是图片的一块，四角的块带圆角
 */
class MultiBlockService : RemoteViewsService() {
    companion object {
        const val TAG = "MultiBlockService"
    }

    override fun onGetViewFactory(intent: Intent?): RemoteViewsFactory {
        return MultiBlockViewsFactory(intent, this)
    }

    class MultiBlockViewsFactory(
        private val intent: Intent?,
        private val service: MultiBlockService
    ) : RemoteViewsFactory {
        var widgetId: Int = 0
        var widget: MultiBlockWidgetEntity? = null
        var uri: Uri? = null
        // 剪裁后（或原图）的区域，块按行列均分此区域
        var area = Rect()
        var sampleSize = 1

        override fun onCreate() {
            widgetId = intent?.getIntExtra("extra_widget_id", 0) ?: 0
        }

        override fun onDataSetChanged() {
            try {
                widget = MultiBlockItemLoader(widgetId).invoke()
                val path = widget?.image?.originPath ?: return
                val newUri = Uri.parse(path.toFileUri())
                uri = newUri
                service.contentResolver.openInputStream(newUri)?.use {
                    val options = BitmapFactory.Options()
                    // Bounds-only decoding fills outWidth and outHeight without allocating any
                    // pixels.
                    options.inJustDecodeBounds = true
                    BitmapFactory.decodeStream(it, null, options)
                    area = widget?.cropRect ?: Rect(0, 0, options.outWidth, options.outHeight)
                    // Blocks are decoded at most about screen width across the whole grid.
                    val screenWidth = service.resources.displayMetrics.widthPixels
                    // Integer division rounds down: a 3000 px area on a 1080 px screen gives 2,
                    // and any area narrower than the screen gives 0, which is raised to 1.
                    sampleSize = (area.width() / screenWidth).coerceAtLeast(1)
                }
            } catch (e: Exception) {
                Log.e(TAG, e.message, e)
            }
        }

        override fun getViewAt(position: Int): RemoteViews {
            val rv = RemoteViews(service.packageName, R.layout.layout_single_image_empty)
            val widget = widget ?: return rv
            val uri = uri ?: return rv
            val cols = widget.col
            val rows = widget.row
            // Positions run row by row. With 3 columns, position 7 is col 1, row 2.
            val col = position % cols
            val row = position / cols
            // Integer division: a 1000 px wide area in 3 columns gives 333 px blocks, so the last
            // pixel column falls outside every block.
            val blockWidth = area.width() / cols
            val blockHeight = area.height() / rows
            val rect = Rect(
                area.left + col * blockWidth,
                area.top + row * blockHeight,
                area.left + (col + 1) * blockWidth,
                area.top + (row + 1) * blockHeight
            )
            // A new stream is opened per tile, and the decoder is recycled after its single region
            // even when decoding throws.
            val bitmap = service.contentResolver.openInputStream(uri)?.use { stream ->
                val decoder = BitmapRegionDecoder.newInstance(stream, true) ?: return@use null
                val options = BitmapFactory.Options()
                // The whole-image sampleSize is reused so all tiles share one scale: a 1000 px
                // tile at sampleSize 2 decodes to about 500 px.
                options.inSampleSize = sampleSize
                try { decoder.decodeRegion(rect, options) } finally { decoder.recycle() }
            } ?: return rv
            // radius 是整个图片短边的百分比，换算到解码后的块的像素
            val radius = (widget.image?.getRadius(min(area.width(), area.height())) ?: 0f) / sampleSize
            // Only corner tiles get a rounded corner, the one on the grid's outer corner; edge and
            // inner tiles stay square.
            val shaped = when {
                radius <= 0f -> bitmap
                col == 0 && row == 0 -> bitmap.roundTopLeft(radius)
                col == cols - 1 && row == 0 -> bitmap.roundTopRight(radius)
                col == 0 && row == rows - 1 -> bitmap.roundBottomLeft(radius)
                col == cols - 1 && row == rows - 1 -> bitmap.roundBottomRight(radius)
                else -> bitmap
            }
            rv.setImageViewBitmap(R.id.iv, shaped)
            rv.setInt(R.id.iv, "setAlpha", widget.image?.alpha ?: 255)
            // 每一块可以绑定自己的动作，点击时填入 LayoutApplier 设置的模板
            widget.actions?.get(position)?.let { action ->
                rv.setOnClickFillInIntent(R.id.iv, Intent().putExtra("action", action))
            }
            return rv
        }

        /**
         * Three rows of four columns give 12 tiles; no entity gives 0.
         */
        override fun getCount(): Int = widget?.let { it.row * it.col } ?: 0

        override fun getLoadingView(): RemoteViews? = null

        override fun getItemId(position: Int): Long = position.toLong()

        override fun getViewTypeCount(): Int = 1

        override fun hasStableIds(): Boolean = true

        override fun onDestroy() {
            // Only the entity is dropped; uri, area and sampleSize keep their last values.
            widget = null
        }
    }
}
