/*
 * Lets the user pick a color from the bitmap shown in the image view. A touch is held inside an
 * ellipse inscribed in the view, then mapped to bitmap pixels by the size ratio. The pixel at that
 * spot is stored in pickColor and sent to the listener. draw then paints a small swatch of that
 * color at the cursor, ringed in black.
 */
package me.sysavan.widgetx.colorpicker

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * 提供了颜色拾取功能，可以用在任意位置，通过点击选择颜色
 *
 * 此类设置外部方法 <br/>
 * 1. 设置 OnColorPickListener
 */
class ColorPickerView : AppCompatImageView {

    companion object {
        const val RADIUS = 20F
    }

    var listener: OnColorPickListener? = null
    var paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    var pickColor: Int = Color.WHITE
    /**
     * This is lazy, so it takes the view size at its first read. onTouchEvent then overwrites this
     * same PointF, so after a touch it holds the cursor rather than the centre.
     */
    private val centerPoint: PointF by lazy {
        PointF(width / 2F, height / 2F)
    }

    private fun getPoint(): PointF {
        return centerPoint
    }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    init {
        paint.strokeWidth = 3F
    }

    fun pickColorAt(x: Int, y: Int, bitmap: Bitmap) {
        // Clamping keeps getPixel in bounds: on a 400 px wide bitmap, x = -3 becomes 0 and x = 400
        // becomes 399.
        val nx: Int = x.coerceIn(0, bitmap.width - 1)
        val ny: Int = y.coerceIn(0, bitmap.height - 1)
        val color = bitmap.getPixel(nx, ny)
        pickColor = color
        listener?.onColorPicked(color)
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        if (canvas == null) {
            return
        }

        paint.color = pickColor
        paint.style = Paint.Style.FILL
        canvas.drawCircle(getPoint().x, getPoint().y, RADIUS, paint)
        paint.color = Color.BLACK
        paint.style = Paint.Style.STROKE
        canvas.drawCircle(getPoint().x, getPoint().y, RADIUS, paint)
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event == null) {
            return false
        }
        val viewCenterX = width / 2
        val viewCenterY = height / 2

        // 触摸点相对于中心点的角度
        val angle = atan(((event.y - viewCenterY) / (event.x - viewCenterX))).toDouble()

        // Each coordinate is limited to the ellipse point at the touch angle. In a 200-by-200
        // view, a touch at (200, 200) gives π/4 and a cursor at about (170.7, 170.7), on the
        // circle of radius 100.
        val cursorX = if (event.x > viewCenterX) {
            min(event.x, viewCenterX + abs(cos(angle).toFloat()) * viewCenterX)
        } else {
            max(event.x, viewCenterX - abs(cos(angle).toFloat()) * viewCenterX)
        }

        val cursorY = if (event.y > viewCenterY) {
            min(event.y, viewCenterY + abs(sin(angle).toFloat()) * viewCenterY)
        } else {
            max(event.y, viewCenterY - abs(sin(angle).toFloat()) * viewCenterY)
        }

        // 记录下绘制中心点
        getPoint().set(cursorX, cursorY)

        val drawableClone = drawable
        if (drawableClone is BitmapDrawable) {
            val bitmap = drawableClone.bitmap
            if (bitmap != null) {
                // View coordinates are scaled by bitmap size over view size; for example, a 400 px
                // bitmap in a 200 px view maps x = 50 to 100.
                val scaleWidth = bitmap.width.toFloat() / width

                val x = (cursorX * scaleWidth).toInt()

                val scaleHeight = bitmap.height.toFloat() / height

                val y = (cursorY * scaleHeight).toInt()

                pickColorAt(x, y, bitmap)
            }
        }

        // The view redraws even when no bitmap is present, so the swatch still follows the cursor
        // with the last color.
        invalidate()
        return true
    }

    /**
     * Callback invoked when the user picks a color.
     */
    interface OnColorPickListener {
        /**
         * @param color the picked color
         */
        fun onColorPicked(color: Int)
    }

    /**
     * Caches lookups by id the same way; misses are not stored.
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
