/*
 * Draws one of four canvas backgrounds behind its children, chosen by backgroundType: nothing,
 * gray guide lines, a gray checkerboard, or solid black. The spacing of the lines and the size of
 * the squares come from the view's size.
 */
package me.sysavan.widgetx.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.widget.FrameLayout

class PreviewLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    companion object {
        const val BACKGROUND_NONE = 0
        const val BACKGROUND_LINES = 1
        const val BACKGROUND_GRID = 2
        const val BACKGROUND_SOLID = 3
    }

    private val backgroundPaint by lazy {
        Paint().apply {
            color = Color.GRAY
        }
    }
    /**
     * Computed once, on first read, from the size at that moment. A width of 801 gives 800/40 = 20
     * px, while 201 gives 5, which is raised to the 10 px minimum.
     */
    private val gridWidth: Float by lazy {
        ((width - 1f) / 40f).coerceAtLeast(10f)
    }
    private val gridHeight: Float by lazy {
        ((height - 1f) / 40f).coerceAtLeast(10f)
    }

    /**
     * 画布背景样式
     */
    var backgroundType: Int = 0
        set(value) {
            field = value
            // The view redraws at once so the new type shows without another trigger. Any value
            // other than 1 to 3 draws nothing.
            invalidate()
        }

    fun drawBackground(canvas: Canvas?) {
        if (canvas != null) {
            when (backgroundType) {
                BACKGROUND_LINES -> {
                    var i = paddingLeft.toFloat()
                    // Vertical lines span the full height and horizontal lines the full width;
                    // only their start positions respect padding.
                    while (i < width - paddingEnd) {
                        canvas.drawLine(i, 0F, i, height.toFloat(), backgroundPaint)
                        i += gridWidth
                    }
                    var j = paddingTop.toFloat()
                    while (j < height - paddingBottom) {
                        canvas.drawLine(0F, j, width.toFloat(), j, backgroundPaint)
                        j += gridHeight
                    }
                }
                BACKGROUND_GRID -> {
                    // Checkerboard: each column starts with the opposite cell of the previous one
                    var i = paddingLeft.toFloat()
                    var c = 0
                    while (i <= width - paddingEnd) {
                        var j = paddingTop.toFloat()
                        var r = c
                        // r flips before each cell, so column 0 (c = 0) draws its first, third and
                        // later odd cells, while column 1 starts one cell lower.
                        while (j <= height - paddingBottom) {
                            r = r xor 1
                            if (r != 0) {
                                canvas.drawRect(i, j, i + gridWidth, j + gridHeight, backgroundPaint)
                            }
                            j += gridHeight
                        }
                        i += gridWidth
                        c = c xor 1
                    }
                }
                BACKGROUND_SOLID -> {
                    canvas.drawColor(Color.BLACK)
                }
            }
        }
    }

    override fun onDraw(canvas: Canvas) {
        // The background comes before super.onDraw so anything the base class paints lands on top
        // of it.
        drawBackground(canvas)
        super.onDraw(canvas)
    }
}
