/*
 * A vertical slider view that paints a top-to-bottom gradient from one base color over a gray
 * checker pattern and turns touches into a position ratio. updateGradient darkens the base color
 * toward black per end, applies per-end alpha, and rebuilds the shader, both side cursors and the
 * inset bar rect from the current size and cursorSize. It runs on size changes, on updateColor and
 * once in onDraw if no shader exists yet. Touches clamp y, set ratio and notify the listener
 * through applyRatio, then rebuild the cursors and redraw.
 */
package me.sysavan.widgetx.colorpicker

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.graphics.ColorUtils
import app.util.toAlphaByte
import me.sysavan.widgetx.R

class VerticalColorSeekBar : View {
    /**
     * Fraction blended toward black at the top end: 0 keeps color, 1 gives black.
     */
    var topDarkRatio = 0f
    var bottomDarkRatio = 0f
    lateinit var shader: Shader
    /**
     * Set from touch y by applyRatio; updateGradient maps it back to a cursor offset.
     */
    var ratio = 0f
    lateinit var rect: RectF
    var listener: OnRatioChangeListener? = null
    var topAlpha = 1f
    var bottomAlpha = 1f

    var cursorColor = Color.GRAY
    /**
     * In pixels; it sets the cursor triangle's size and the inset on every side of the bar.
     */
    private var cursorSize = 20f
    private val checkerPaint = Paint().apply {
        color = Color.GRAY
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        context.obtainStyledAttributes(attrs, R.styleable.VerticalColorSeekBar).apply {
            cursorColor = getColor(R.styleable.VerticalColorSeekBar_cursorColor, cursorColor)
            cursorSize = getDimension(R.styleable.VerticalColorSeekBar_cursorSize, cursorSize)
            recycle()
        }
    }

    companion object {
        const val checkerSize = 10f
    }

    var color = Color.WHITE
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    var leftCursor = Path()
    var rightCursor = Path()

    /**
     * The leftColor and rightColor values hold the top and bottom colors. Example: height 220,
     * cursorSize 20, ratio 0.25 runs the gradient from y=10 to y=210 and gives offset 50, so the
     * cursor spans y 50..70.
     */
    fun updateGradient() {
        val mixLeftColor = ColorUtils.blendARGB(color, Color.BLACK, topDarkRatio)
        val mixRightColor = ColorUtils.blendARGB(color, Color.BLACK, bottomDarkRatio)
        val leftColor = ColorUtils.setAlphaComponent(mixLeftColor, topAlpha.toAlphaByte())
        val rightColor = ColorUtils.setAlphaComponent(mixRightColor, bottomAlpha.toAlphaByte())
        val halfCursorSize = cursorSize / 2
        // Despite the name, this is the horizontal center x, used for both gradient end points.
        val verticalCenter = width / 2f
        shader = LinearGradient(
            verticalCenter,
            halfCursorSize,
            verticalCenter,
            height - halfCursorSize,
            leftColor,
            rightColor,
            Shader.TileMode.MIRROR
        )
        val ratioLeft = (height - cursorSize) * ratio
        buildLeftCursor(ratioLeft, halfCursorSize)
        buildRightCursor(ratioLeft, halfCursorSize)
        rect = RectF(halfCursorSize, halfCursorSize, width - halfCursorSize, height - halfCursorSize)
    }

    /**
     * Changing the dark-ratio or alpha fields alone does not rebuild the shader; updateGradient
     * must run afterward.
     */
    fun updateColor(color: Int) {
        this.color = color
        updateGradient()
        invalidate()
    }

    fun applyRatio(y: Float) {
        // Example: y=60, cursorSize 20, height 220 gives (60-10)/200 = 0.25. For the clamped y
        // from onTouchEvent the result lies in 0..1.
        ratio = (y - cursorSize / 2) / (height - cursorSize)
        listener?.onRatioChanged(ratio)
    }

    /**
     * The triangle's base lies on the left edge and its tip points right by cursorSize.
     */
    fun buildLeftCursor(ratioLeft: Float, halfCursorSize: Float) {
        leftCursor = Path().apply {
            lineTo(0f, ratioLeft)
            lineTo(cursorSize, ratioLeft + halfCursorSize)
            lineTo(0f, ratioLeft + cursorSize)
            lineTo(0f, ratioLeft)
        }
    }

    /**
     * Mirror of the left cursor: the base lies on the right edge and the tip points left.
     */
    fun buildRightCursor(ratioTop: Float, halfCursorSize: Float) {
        rightCursor = Path().apply {
            lineTo(width.toFloat(), ratioTop)
            lineTo(width - cursorSize, ratioTop + halfCursorSize)
            lineTo(width.toFloat(), ratioTop + cursorSize)
            lineTo(width.toFloat(), ratioTop)
        }
    }

    interface OnRatioChangeListener {
        fun onRatioChanged(ratio: Float)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateGradient()
    }

    override fun onDraw(canvas: Canvas) {
        canvas ?: return
        // onSizeChanged builds this and `rect`; this covers a draw before any size change.
        if (!::shader.isInitialized) {
            updateGradient()
        }
        paint.shader = shader
        // 绘制棋盘格背景
        val rows = (rect.width() - 1) / 4
        // Reset because the previous frame left cursorColor in this shared paint.
        checkerPaint.color = Color.GRAY
        var left = rect.left
        // Flips per column so that adjacent columns start on opposite colors.
        var isGray = false
        while (left <= rect.width()) {
            var top = rect.top
            var cellGray = isGray
            while (top <= rect.bottom - checkerSize) {
                cellGray = !cellGray
                if (cellGray) {
                    canvas.drawRect(left, top, left + rows, top + checkerSize, checkerPaint)
                }
                top += checkerSize
            }
            left += rows
            isGray = !isGray
        }

        // Drawn over the checker, so translucent gradient ends let the pattern show through.
        canvas.drawRect(rect, paint)
        checkerPaint.color = cursorColor
        canvas.drawPath(leftCursor, checkerPaint)
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        event ?: return false
        val halfCursorSize = cursorSize / 2
        // Keeps the cursor center at least half a cursor from the top and bottom edges.
        val newRatioTop = event.y.coerceIn(halfCursorSize, height - halfCursorSize)
        applyRatio(newRatioTop)
        // Clamped y minus half a cursor equals (height - cursorSize) * ratio, the same offset
        // updateGradient computes.
        buildLeftCursor(newRatioTop - halfCursorSize, halfCursorSize)
        buildRightCursor(newRatioTop - halfCursorSize, halfCursorSize)
        invalidate()
        // Consuming the event keeps move events arriving for the rest of the gesture.
        return true
    }
}
