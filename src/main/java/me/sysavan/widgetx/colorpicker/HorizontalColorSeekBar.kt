/*
 * A horizontal slider view that paints a left-to-right gradient from one base color over a gray
 * checker pattern and turns touches into a position ratio. updateGradient is the hub: from the
 * current width, height and cursorSize it darkens the base color toward black per end, applies
 * per-end alpha, and rebuilds the LinearGradient shader, both cursor triangles and the inset bar
 * rect. onSizeChanged and updateColor call it. onDraw calls it only if no shader exists yet.
 * Touches clamp x, set ratio and notify the listener through applyRatio, then rebuild the cursor
 * paths and redraw.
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

class HorizontalColorSeekBar : View {
    /**
     * Fraction blended toward black at the left end by ColorUtils.blendARGB: 0 keeps color, 1
     * gives black.
     */
    var leftDarkRatio = 0f
    var rightDarkRatio = 0f
    lateinit var shader: Shader
    /**
     * Set from touch x by applyRatio; updateGradient maps it back to a cursor offset.
     */
    var ratio: Float = 0f
    lateinit var rect: RectF
    var listener: OnRatioChangeListener? = null
    var leftAlpha = 1f
    var rightAlpha = 1f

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
        context.obtainStyledAttributes(attrs, R.styleable.HorizontalColorSeekBar).apply {
            cursorColor = getColor(R.styleable.HorizontalColorSeekBar_cursorColor, cursorColor)
            cursorSize = getDimension(R.styleable.HorizontalColorSeekBar_cursorSize, cursorSize)
            recycle()
        }
    }

    companion object {
        const val checkerSize = 10f
    }

    var color = Color.WHITE
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    var topCursor = Path()
    var bottomCursor = Path()

    /**
     * Example: width 220, cursorSize 20, ratio 0.5 runs the gradient from x=10 to x=210 and gives
     * ratioLeft 100, so the cursor spans 100..120 with its tip at 110.
     */
    fun updateGradient() {
        val mixLeftColor = ColorUtils.blendARGB(color, Color.BLACK, leftDarkRatio)
        val mixRightColor = ColorUtils.blendARGB(color, Color.BLACK, rightDarkRatio)
        val leftColor = ColorUtils.setAlphaComponent(mixLeftColor, leftAlpha.toAlphaByte())
        val rightColor = ColorUtils.setAlphaComponent(mixRightColor, rightAlpha.toAlphaByte())
        val halfCursorSize = cursorSize / 2
        val verticalCenter = height / 2f
        shader = LinearGradient(
            halfCursorSize,
            verticalCenter,
            width - halfCursorSize,
            verticalCenter,
            leftColor,
            rightColor,
            Shader.TileMode.MIRROR
        )
        // Uses the track length width - cursorSize, so at ratio 1 the triangle's right edge meets
        // the view's right edge.
        val ratioLeft = (width - cursorSize) * ratio
        buildTopCursor(ratioLeft, halfCursorSize)
        buildBottomCursor(ratioLeft, halfCursorSize)
        // Its left and right edges equal the gradient's end points.
        rect = RectF(halfCursorSize, halfCursorSize, width - halfCursorSize, height - halfCursorSize)
    }

    /**
     * The triangle's base lies on the bottom edge and its tip points up by cursorSize.
     */
    fun buildBottomCursor(ratioLeft: Float, halfCursorSize: Float) {
        bottomCursor = Path().apply {
            lineTo(ratioLeft, height.toFloat())
            lineTo(ratioLeft + halfCursorSize, height - cursorSize)
            lineTo(ratioLeft + cursorSize, height.toFloat())
            lineTo(ratioLeft, height.toFloat())
        }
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

    /**
     * Inverse of the ratioLeft mapping: x=110, cursorSize 20, width 220 gives (110-10)/200 = 0.5.
     * For the clamped x from onTouchEvent the result lies in 0..1.
     */
    fun applyRatio(x: Float) {
        ratio = (x - cursorSize / 2) / (width - cursorSize)
        listener?.onRatioChanged(ratio)
    }

    fun buildTopCursor(ratioLeft: Float, halfCursorSize: Float) {
        topCursor = Path().apply {
            lineTo(ratioLeft, 0f)
            lineTo(ratioLeft + halfCursorSize, cursorSize)
            lineTo(ratioLeft + cursorSize, 0f)
            lineTo(ratioLeft, 0f)
        }
    }

    /**
     * onTouchEvent invokes it on each touch event, whatever the action.
     */
    interface OnRatioChangeListener {
        fun onRatioChanged(ratio: Float)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateGradient()
    }

    override fun onDraw(canvas: Canvas) {
        canvas ?: return
        // onSizeChanged builds the shader and `rect`; this covers a draw before any size change.
        if (!::shader.isInitialized) {
            updateGradient()
        }
        paint.shader = shader
        // 绘制棋盘格背景
        val rows = (rect.height() - 1) / 4
        // Reset because the previous frame left cursorColor in this shared paint.
        checkerPaint.color = Color.GRAY
        var top = rect.left
        // Flips per row so that adjacent rows start on opposite colors.
        var isGray = false
        while (top <= rect.height()) {
            var left = rect.left
            var cellGray = isGray
            while (left <= rect.right - checkerSize) {
                cellGray = !cellGray
                if (cellGray) {
                    canvas.drawRect(left, top, left + checkerSize, top + rows, checkerPaint)
                }
                left += checkerSize
            }
            top += rows
            isGray = !isGray
        }

        // Drawn over the checker, so translucent gradient ends let the pattern show through.
        canvas.drawRect(rect, paint)
        checkerPaint.color = cursorColor
        canvas.drawPath(topCursor, checkerPaint)
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        event ?: return false
        val halfCursorSize = cursorSize / 2
        // Keeps the cursor center at least half a cursor from either edge.
        val newRatioLeft = event.x.coerceIn(halfCursorSize, width - halfCursorSize)
        applyRatio(newRatioLeft)
        // Clamped x minus half a cursor equals (width - cursorSize) * ratio, the same offset
        // updateGradient computes.
        buildTopCursor(newRatioLeft - halfCursorSize, halfCursorSize)
        buildBottomCursor(newRatioLeft - halfCursorSize, halfCursorSize)
        invalidate()
        // Consuming the event keeps move events arriving for the rest of the gesture.
        return true
    }
}
