/*
 * Splits one image from a content Uri into a columns-by-rows grid of tiles and serves each tile as
 * a grid cell. Tiles are decoded off the main thread, and the outer corner of each of the four
 * corner tiles is rounded by scale. The init block reads only the image bounds to pick a sample
 * size from the display width. The columns, rows and cropRect setters recompute tile sizes and set
 * dirty, while the scale setter clears it. getView reuses a holder's image only when it already
 * shows the same interior tile; otherwise loadBlock decodes the tile and shows it if the holder
 * still points there.
 */
package app.adapters

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.graphics.Rect
import android.net.Uri
import android.os.Handler
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import app.entity.WidgetAction
import app.util.roundBottomLeft
import app.util.roundBottomRight
import app.util.roundTopLeft
import app.util.roundTopRight
import app.util.selectIfTrue
import me.sysavan.widgetx.R
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.ceil
import kotlin.math.min

/**
 * 遮罩图片适配器
 */
class MaskImageAdapter(
        private val context: Context,
        val uri: Uri,
        col: Int,
        row: Int
) : BaseAdapter() {
    /**
     * Decodes run on this cached pool, and handler posts each result back onto the main looper.
     */
    private val executor: ExecutorService = Executors.newCachedThreadPool()
    private val handler = Handler(context.mainLooper)

    /**
     * 列数
     */
    var columns = col
        set(value) {
            field = value
            // Tile width is in full-resolution pixels: the crop width, or imageWidth times
            // sampleSize; e.g. imageWidth 1000, sampleSize 3, columns 4 gives 750. dirty is set
            // after scale = 0 because the scale setter clears dirty, so the reverse order would
            // keep stale tiles.
            blockWidth = (cropRect?.width() ?: imageWidth * sampleSize) / value
            scale = 0
            dirty = true
            notifyDataSetChanged()
        }

    /**
     * 行数
     */
    var rows = row
        set(value) {
            field = value
            // Same as columns, applied to height and rows.
            blockHeight = (cropRect?.height() ?: imageHeight * sampleSize) / value
            scale = 0
            dirty = true
            notifyDataSetChanged()
        }

    /**
     * 当前块的宽度
     */
    var blockWidth = 0

    /**
     * 当前块的高度
     */
    var blockHeight = 0

    /**
     * 可以容纳整个图片的宽度
     */
    var imageWidth = 0

    /**
     * 可以容纳整个图片的高度
     */
    var imageHeight = 0

    /**
     * 最小边长的百分比
     */
    val zoomPercent: Int
        get() = (scale / minOf(imageWidth, imageHeight).toFloat() * 100).toInt()

    /**
     * 获取块的最小大小
     */
    val minBlockSize: Int
        get() = min(blockWidth, blockHeight)

    /**
     * 剪裁的矩形，在剪裁后此值不会为空
     */
    var cropRect: Rect? = null
        set(crop) {
            // A null crop is ignored; otherwise image and tile sizes come from the crop, and
            // loadBlock offsets tiles by its left and top.
            crop?.let {
                field = crop
                imageWidth = it.width()
                imageHeight = it.height()
                blockWidth = imageWidth / columns
                blockHeight = imageHeight / rows
                dirty = true
                notifyDataSetChanged()
            }
        }

    /**
     * 解码时的采样率
     */
    var sampleSize = 1

    /**
     * 圆角大小
     */
    var scale = 0
        set(value) {
            // Only corner tiles depend on the radius, and isSameBlock never reuses corners, so
            // interior tiles may keep their images.
            field = value
            dirty = false
            notifyDataSetChanged()
        }

    /**
     * 是否显示遮罩文字
     */
    var maskVisible = false
    /**
     * While true, getView reloads every tile even when a holder already matches its position.
     */
    var dirty = true

    /**
     * 块上绑定的任务
     */
    var blocks = SparseArray<WidgetAction>()

    /**
     * Returns null when no action is bound at pos.
     */
    fun getBlock(pos: Int): WidgetAction? {
        return blocks[pos]
    }

    /**
     * The action runs on the executor, and an exception is printed and treated as null; the
     * callback runs on the main thread only for a non-null result.
     */
    inner class BackgroundTask<T : Any>(private val action: () -> T?) {
        fun execute(callback: (T) -> Unit) {
            try {
                // 首先将任务提交到Executor中，在后台线程执行
                executor.execute {
                    val result = try {
                        action()
                    } catch (e: Exception) {
                        e.printStackTrace()
                        null
                    }
                    // 投递到主线程的消息队列中执行
                    handler.post {
                        if (result != null) {
                            callback.invoke(result)
                        }
                    }
                }
            } catch (e: Exception) {
                // Catches a failure to submit the task, in which case the callback never runs.
                e.printStackTrace()
            }
        }
    }

    fun isTopLeft(colIndex: Int, rowIndex: Int): Boolean {
        return colIndex == 0 && rowIndex == 0
    }

    /**
     * With a single column a tile is both left and right; loadBlock's when tests top-left first.
     */
    fun isTopRight(colIndex: Int, rowIndex: Int): Boolean {
        return colIndex == columns - 1 && rowIndex == 0
    }

    fun isBottomLeft(colIndex: Int, rowIndex: Int): Boolean {
        return colIndex == 0 && rowIndex == rows - 1
    }

    fun isBottomRight(colIndex: Int, rowIndex: Int): Boolean {
        return colIndex == columns - 1 && rowIndex == rows - 1
    }

    /**
     * True when the holder's tile is none of the four corners.
     */
    fun isInterior(holder: ViewHolder): Boolean {
        return !isTopLeft(holder.col, holder.row)
                && !isTopRight(holder.col, holder.row)
                && !isBottomLeft(holder.col, holder.row)
                && !isBottomRight(holder.col, holder.row)
    }

    // holder是否已持有当前行列参数下的同一个非角上的块
    fun isSameBlock(holder: ViewHolder, colIndex: Int, rowIndex: Int): Boolean {
        // Corner tiles never count as the same, so they are always decoded again with the current
        // scale.
        return holder.col == colIndex && holder.row == rowIndex
                && holder.totalCols == columns && holder.totalRows == rows
                && isInterior(holder)
    }

    init {
        // If the stream is null, sampleSize stays 1 and all sizes stay 0.
        context.contentResolver.openInputStream(uri)?.use {
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            // inJustDecodeBounds fills only outWidth and outHeight; no bitmap is allocated.
            BitmapFactory.decodeStream(it, null, options)
            // 原图长、宽
            val width = options.outWidth
            val height = options.outHeight
            // 计算缩小比例，防止爆内存
            val outMetrics = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
            // E.g. width 2500 on a 1080-wide display gives ceil(2.31) = 3; a result of 0 or less
            // falls back to 1.
            val computeWidth = ceil(width.toFloat() / outMetrics.width).toInt()
            sampleSize = if (computeWidth > 0) computeWidth else 1
            imageWidth = width / sampleSize
            imageHeight = height / sampleSize
            // Tile sizes use original pixels, because decodeRegion takes full-resolution
            // coordinates.
            blockWidth = width / columns
            blockHeight = height / rows
        }
    }

    override fun getCount(): Int {
        // One cell per tile.
        return columns * rows // 计算块的总数
    }

    override fun getItem(position: Int): Any {
        return position
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * view holder缓冲需要检验holder中的块是否与当前位置一致
     * @param position 位置
     * @param view view
     * @param parent view parent
     * @return new view
     */
    override fun getView(position: Int, view: View?, parent: ViewGroup?): View {
        // Row-major layout: with 4 columns, position 6 is col 2, row 1.
        val col = position % columns
        val row = position / columns
        val holder: ViewHolder
        var convertView = view
        // 如果是空的
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.layout_mask_image, parent, false)
            holder = ViewHolder(convertView)
            // The holder is stored in the tag so a recycled view can be matched to its tile later.
            holder.itemView.tag = holder
        } else {
            // 获取holder
            holder = convertView.tag as ViewHolder
        }
        holder.maskText.visibility = maskVisible.selectIfTrue(View.VISIBLE, View.GONE)
        // Shows the bound action's description, or a prompt string when none is bound.
        holder.maskText.text = if (blocks.indexOfKey(position) >= 0) {
            blocks[position].description
        } else {
            context.getString(R.string.click_and_add_event)
        }
        // 这里必须排除dirty，因为之前获取的holder是之前的参数
        if (!dirty && isSameBlock(holder, col, row)) {
            // The image already matches the current grid, so no decode is needed.
            return holder.itemView
        }
        loadBlock(holder, col, row)
        return holder.itemView
    }

    // 加载块
    fun loadBlock(holder: ViewHolder, col: Int, row: Int) {
        // View Holder的方法，如果不相同则返回true
        // col和row是最新的值
        if (holder.differsFrom(col, row, columns, rows)) {
            // Clears the image only when the holder moves to another tile, so the previous tile's
            // picture does not show while decoding. The same tile keeps its image until the new
            // one arrives.
            holder.imageView.setImageBitmap(null)
        }
        // These are set before the task starts, so the callback compares against the latest
        // assignment.
        holder.col = col
        holder.row = row
        holder.totalCols = columns
        holder.totalRows = rows
        // 异步加载图片
        BackgroundTask {
            context.contentResolver.openInputStream(uri)?.use {
                // The stream is reopened for each tile; a null decoder or bitmap skips the
                // callback.
                val decoder = BitmapRegionDecoder.newInstance(it, true) ?: return@use null
                // 原图被切割后的bitmap left, top, right, bottom
                val top = row * blockHeight + (cropRect?.top ?: 0)
                // E.g. row 1, blockHeight 500, crop top 100 gives top 600 and bottom 1100.
                val bottom = (row + 1) * blockHeight + (cropRect?.top ?: 0)
                val left = col * blockWidth + (cropRect?.left ?: 0)
                val right = (col + 1) * blockWidth + (cropRect?.left ?: 0)
                val rect = Rect(left, top, right, bottom)
                val options = BitmapFactory.Options()
                // The tile is decoded reduced by sampleSize in each dimension.
                options.inSampleSize = sampleSize
                val bitmap = decoder.decodeRegion(rect, options) ?: return@use null
                // 如果是角上的块，则需要设置圆角
                when {
                    // Exactly one corner branch rounds its corner; every other tile is returned
                    // unchanged.
                    isTopLeft(col, row) -> bitmap.roundTopLeft(scale.toFloat()) // 设置左上圆角
                    isTopRight(col, row) -> bitmap.roundTopRight(scale.toFloat()) // 右上
                    isBottomLeft(col, row) -> bitmap.roundBottomLeft(scale.toFloat()) // 左下
                    isBottomRight(col, row) -> bitmap.roundBottomRight(scale.toFloat()) // 右下
                    else -> bitmap
                }
            }
        }.execute { bitmap ->
            // holder仍然对应同一个块时才显示
            if (col == holder.col && holder.row == row) {
                // Only col and row are compared, not the grid totals.
                holder.imageView.setImageBitmap(bitmap)
            }
        }
    }

    /**
     * ViewHolder不仅可以持有View的引用，还可以持有该View的一些数据，这里可以持有对应的Image块的数据
     */
    class ViewHolder(val itemView: View) {
        // holder持有的图片行列的数据
        var col = 0
        var row = 0
        // 图片的列数和行数
        var totalCols = 0
        var totalRows = 0
        /**
         * The !! fails if the inflated layout lacks either id.
         */
        val imageView: ImageView = itemView.findViewById(R.id.iv)!!
        val maskText: TextView = itemView.findViewById(R.id.tv_mask)!!

        // 用于判断持有的数据和新数据是否不同
        fun differsFrom(newCol: Int, newRow: Int, newCols: Int, newRows: Int): Boolean {
            // True when any of the four values differs from what the holder currently holds.
            return newCol != col || newRow != row || newCols != totalCols || newRows != totalRows
        }
    }
}
