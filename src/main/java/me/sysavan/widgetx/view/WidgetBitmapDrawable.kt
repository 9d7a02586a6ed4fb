/*
 * Paints a bitmap through a BitmapShader, so rounded and circular shapes come from the shape that
 * is filled, not from clipping. draw works out one fit-center scale, positions the shader with a
 * matrix that scales and then translates, rotates the canvas about the centre of the bounds, and
 * fills either a circle or a rounded rectangle the size of the scaled bitmap. The three setters
 * store their value and invalidate, so the next draw uses it. Alpha and the colour filter go to
 * the paint, which is shared across draws.
 */
package me.sysavan.widgetx.view

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import kotlin.math.min

/**
 * WidgetImageView's drawable: the bitmap fitted into the bounds and centred, turned by degrees,
 * with corners rounded by radius (in bitmap pixels) or cut to a circle. It is not a
 * BitmapDrawable, so WidgetImageView.setImageDrawable does not wrap it again.
 *
 * width and height are the view's size when created; 0 means the bitmap's own size.
 */
class WidgetBitmapDrawable(val bitmap: Bitmap, private val width: Int, private val height: Int) : Drawable() {

    private var degrees = 0
    private var radius = 0
    private var circle = false

    /**
     * CLAMP would repeat the edge pixels beyond the bitmap, but draw never fills beyond the scaled
     * bitmap's rectangle.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
        shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
    }

    fun setDegrees(degrees: Int) {
        this.degrees = degrees
        invalidateSelf()
    }

    fun setRadius(radius: Int) {
        this.radius = radius
        invalidateSelf()
    }

    fun setCircle(circle: Boolean) {
        this.circle = circle
        invalidateSelf()
    }

    /**
     * The bitmap's shorter side, the base of the stored radius percentage.
     */
    fun getMinSize(): Int = min(bitmap.width, bitmap.height)

    override fun draw(canvas: Canvas) {
        val bounds = bounds
        // Empty bounds would give a scale of 0, and a recycled bitmap cannot be drawn, so nothing
        // is painted in either case.
        if (bounds.isEmpty || bitmap.isRecycled) return
        // fitCenter: the whole bitmap is shown, scaled by one factor for both axes.
        val scale = min(bounds.width().toFloat() / bitmap.width, bounds.height().toFloat() / bitmap.height)
        val w = bitmap.width * scale
        val h = bitmap.height * scale
        val left = bounds.exactCenterX() - w / 2
        val top = bounds.exactCenterY() - h / 2
        // The scale is applied before the translate, so bitmap pixel (x, y) lands at (left +
        // x·scale, top + y·scale), which lines it up with the shape drawn below.
        paint.shader.setLocalMatrix(Matrix().apply {
            setScale(scale, scale)
            postTranslate(left, top)
        })
        val save = canvas.save()
        // The pivot is the centre of the bounds, which after centring is also the bitmap's centre,
        // so the image turns in place.
        canvas.rotate(degrees.toFloat(), bounds.exactCenterX(), bounds.exactCenterY())
        if (circle) {
            canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), min(w, h) / 2, paint)
        } else {
            // radius is in bitmap pixels, so it is scaled like the bitmap: a radius of 40 at scale
            // 0.5 rounds the corners by 20.
            val r = radius * scale
            canvas.drawRoundRect(RectF(left, top, left + w, top + h), r, r, paint)
        }
        // Restoring undoes the rotation, so later drawing on the same canvas is not turned.
        canvas.restoreToCount(save)
    }

    /**
     * A positive size given at creation wins over the bitmap's own size.
     */
    override fun getIntrinsicWidth(): Int = if (width > 0) width else bitmap.width

    override fun getIntrinsicHeight(): Int = if (height > 0) height else bitmap.height

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    /**
     * Reported as translucent because rounded corners, circles and alpha all leave transparent
     * pixels.
     */
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
