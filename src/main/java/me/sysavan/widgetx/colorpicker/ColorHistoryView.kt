/*
 * Draws a 12-by-2 palette from historyColors and reports a tapped cell through onColorPick. Cells
 * are filled row by row at index y * 12 + x, with white where the list runs short. The same
 * mapping turns a touch back into an index.
 */
package me.sysavan.widgetx.colorpicker

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * 代表了一个颜色记录历史视图，就像个调色板一样
 * 主要通过事件与外界通信
 *
 * 此类设置外部方法包括 [setHistoryColors]
 * 事件包括
 * 1. [onColorPick] 用户选择颜色
 */
class ColorHistoryView : View {

    /**
     * 颜色选择事件
     */
    var onColorPick: ((value: Int) -> Unit)? = null

    companion object {
        const val ROW_COUNT = 2
        const val COLUMN_COUNT = 12
    }

    var historyColors: ArrayList<Int> = arrayListOf()
    var paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Integer division: a 250 px wide view gives 20 px cells and leaves 10 px undrawn at the
        // right.
        val width = width / COLUMN_COUNT
        val height = height / ROW_COUNT

        for (x in 0 until COLUMN_COUNT) {
            for (y in 0 until ROW_COUNT) {
                val rect = Rect(x * width, y * height, x * width + width, y * height + height)
                val color = historyColors.getOrNull(y * COLUMN_COUNT + x) ?: Color.WHITE
                paint.color = color
                paint.style = Paint.Style.FILL
                canvas?.drawRect(rect, paint)

                paint.color = Color.GRAY
                paint.style = Paint.Style.STROKE
                canvas?.drawRect(rect, paint)
            }
        }

    }

    /**
     * Returning true for every event keeps the gesture coming, so ACTION_UP arrives. For example,
     * 20-by-20 cells map an up at (45, 25) to column 2, row 1, index 14.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event != null) {
            if (event.action == MotionEvent.ACTION_UP) {
                val width = width / COLUMN_COUNT
                val height = height / ROW_COUNT
                val x = (event.x / width).toInt()
                val y = (event.y / height).toInt()
                val index = y * COLUMN_COUNT + x
                // Taps on white filler cells fall outside the list and report nothing.
                if (index >= 0 && index < historyColors.size) {
                    onColorPick?.invoke(historyColors[index])
                }
            }
        }
        return true;
    }

    /**
     * Caches lookups by id; absent views are not stored, and entries stay until clearCachedViews.
     */
    private val viewCache = mutableMapOf<Int, View>()

    fun clearCachedViews() {
        viewCache.clear()
    }

    fun findCachedViewById(id: Int): View? {
        return viewCache[id] ?: findViewById<View>(id)?.also {
            viewCache[id] = it
        }
    }
}
