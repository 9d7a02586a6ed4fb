/*
 * Shared editing behavior for elements shown in an ElementView. It keeps a padded border with two
 * handles derived from it, plus a rotated bounding box used as the clip rect, the center and the
 * icon size. Subclasses supply rotation and center and feed geometry in through updateBorder and
 * updateRotatedBounds; draw2 then rebuilds the handles from the border before drawing them. Touch
 * tests convert points through rotatePoint and latch whichever part was hit until onTouchUp clears
 * the flags. Controls appear only while the view reports this element as selected, and getIcon
 * wraps the subclass's drawElement in a Drawable.
 */
package app.element

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.drawable.Drawable
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import me.sysavan.widgetx.view.ElementView

abstract class ElementBase(private val view: ElementView?) : ElementView.ElementManager {

    /**
     * Set only by updateRotatedBounds or setRotatedBounds. While null, the center is (0,0), the
     * clip rect is null and the icon falls back to 100 by 100.
     */
    private var rotatedBounds: RectF? = null
    /**
     * Padded element rectangle; the handles are rebuilt from it on every draw2, so they stay null
     * until a border exists.
     */
    private var border: RectF? = null
    private var rightHandle: RectF? = null
    private var bottomHandle: RectF? = null

    /**
     * Latch flags: once a hit test succeeds it keeps returning true until onTouchUp resets it, so
     * a drag continues even after the finger slips off the handle or body.
     */
    private var borderTouched = false
    private var rightHandleTouched = false
    private var bottomHandleTouched = false

    override fun getCenter(): PointF {
        val b = rotatedBounds ?: return PointF()
        return PointF(b.centerX(), b.centerY())
    }

    override fun getClipRect(): RectF? {
        return rotatedBounds
    }

    override fun getBoundingRect(): RectF? {
        return border
    }

    abstract fun getRotation(): Int
    abstract fun getCenterX(): Float
    abstract fun getCenterY(): Float

    override fun toLocalPoint(x: Float, y: Float): PointF {
        // Offsets are zero, so the pivot is the subclass center; with rotation 0 the point comes
        // back unchanged.
        return rotatePoint(x, y, 0F, 0F, getRotation())
    }

    override fun hitTest(x: Float, y: Float): Boolean {
        val p = toLocalPoint(x, y)
        // Unlike the three tests below, this one does not latch.
        return border?.contains(p.x, p.y) == true
    }

    override fun hitTestHandle(x: Float, y: Float): Boolean {
        val p = toLocalPoint(x, y)
        val f = if (rightHandleTouched) {
            true
        } else {
            rightHandle?.contains(p.x, p.y) == true
        }
        rightHandleTouched = f
        return f
    }

    override fun hitTestEdge(x: Float, y: Float): Boolean {
        val p = toLocalPoint(x, y)
        val f = if (bottomHandleTouched) {
            true
        } else {
            bottomHandle?.contains(p.x, p.y) == true
        }
        bottomHandleTouched = f
        return f
    }

    override fun hitTestBody(x: Float, y: Float): Boolean {
        val p = toLocalPoint(x, y)
        val f = if (borderTouched) {
            true
        } else {
            border?.contains(p.x, p.y) == true
        }
        borderTouched = f
        return f
    }

    override fun isVisible(): Boolean {
        // Only the element the view has selected shows controls; with no view, nothing is ever
        // visible.
        return view?.selectedElement == this
    }

    @SuppressLint("DrawAllocation")
    override fun draw2(canvas: Canvas) {
        // Handles are refreshed even when hidden, so hit tests use positions that match the
        // current border.
        updateHandles()
        if (isVisible()) {
            // rotate canvas temporarily
            rotateCanvas(canvas, 0F, 0F)

            // draw controls
            canvas.apply {
                // Controls are drawn in the element's rotated frame, and the canvas is turned back
                // afterward so later drawing on the same canvas is unaffected.
                drawControls(canvas)
            }

            // unrotate canvas
            unrotateCanvas(canvas, 0F, 0F)
        }
    }

    fun drawControls(canvas: Canvas) {
        // draw border
        view?.let { view ->
            val borderPaint = view.borderPaint
            borderPaint.style = Paint.Style.STROKE
            border?.let {
                // The border is stroked 5 wide with 5-pixel corners, then a small circle and a
                // cross with arms twice its radius mark the subclass center.
                borderPaint.strokeWidth = 5f
                canvas.drawRoundRect(it, 5f, 5f, borderPaint)
                // draw crosshair
                borderPaint.strokeWidth = 3f
                val crosshairRadius = 5f
                canvas.drawCircle(getCenterX(), getCenterY(), crosshairRadius, borderPaint)
                canvas.drawLine(
                    getCenterX(),
                    getCenterY() - crosshairRadius * 2,
                    getCenterX(),
                    getCenterY() + crosshairRadius * 2,
                    borderPaint,
                )
                canvas.drawLine(
                    getCenterX() - crosshairRadius * 2,
                    getCenterY(),
                    getCenterX() + crosshairRadius * 2,
                    getCenterY(),
                    borderPaint,
                )
            }

            // draw right handle
            // draw bottom handle
            borderPaint.style = Paint.Style.FILL
            // Handles are filled ovals inscribed in their 40 by 40 squares.
            rightHandle?.let {
                canvas.drawOval(it, borderPaint)
            }
            bottomHandle?.let {
                canvas.drawOval(it, borderPaint)
            }
        }
    }

    // rotates (x, y) around the element center, shifted by the given offset
    fun rotatePoint(
        x: Float,
        y: Float,
        offsetX: Float = 0F,
        offsetY: Float = 0F,
        rotation: Int,
    ): PointF {
        // Example with rotation 90 and a pivot at (0,0): (10,0) becomes (0,-10), since x' = 10*0 -
        // 0*1 = 0 and y' = (0-10)*1 - 0*0 = -10. Every nonzero call also invalidates the view,
        // which requests a redraw as a side effect.
        if (rotation == 0) return PointF(x, y)
        val rotationInRadians = (rotation * Math.PI / 180)
        // The pivot is the subclass center shifted back by the offset.
        val originX = getCenterX() - offsetX
        val originY = getCenterY() - offsetY
        val rotatedX =
            ((x - originX) * cos(rotationInRadians) - (originY - y) * sin(rotationInRadians) + originX).toFloat()
        val rotatedY =
            ((originX - x) * sin(rotationInRadians) - (originY - y) * cos(rotationInRadians) + originY).toFloat()
        view?.invalidate()
        return PointF(rotatedX, rotatedY)
    }

    fun updateRotatedBounds(
        left: Float,
        top: Float,
        offsetX: Float,
        offsetY: Float,
        width: Float,
        height: Float,
        rotation: Float,
    ) {
        // get view center coordinates
        val viewCenterX = left + width / 2f
        val viewCenterY = top + height / 2f
        // rotate original rect around view center and calculate new bounding box
        val rotationInRadians = (rotation / 180 * Math.PI).toDouble()
        // These are the half extents of the axis-aligned box around the rotated rectangle. For
        // example, width 100, height 50 and rotation 90 give w 25 and h 50; with the 20 margin the
        // box reaches 45 either side horizontally and 70 vertically.
        val w =
            ((abs(width * cos(rotationInRadians)) + abs(height * sin(rotationInRadians))) / 2).toFloat()
        val h =
            ((abs(width * sin(rotationInRadians)) + abs(height * cos(rotationInRadians))) / 2).toFloat()
        // Rotation is truncated to whole degrees here. The box is then shifted by how far the
        // center moves, which is zero when the truncated rotation is 0.
        val c =
            rotatePoint(viewCenterX, viewCenterY, offsetX, offsetY, (-rotation).toInt())
        val newRect = RectF()
        val margin = 20F
        newRect.left = viewCenterX - w - margin
        newRect.top = viewCenterY - h - margin
        newRect.right = viewCenterX + w + margin
        newRect.bottom = viewCenterY + h + margin
        newRect.offset(c.x - viewCenterX, c.y - viewCenterY)
        rotatedBounds = newRect
    }

    // updates the border rect
    fun updateBorder(left: Float, top: Float, width: Float, height: Float) {
        // An existing rect is updated in place, so a reference obtained from getBoundingRect or
        // getBorderRect follows later changes. Example: left 10, top 10, 100 by 50 gives (-10,
        // -10, 130, 80).
        if (border == null) {
            border = RectF(
                left - 20F,
                top - 20F,
                left + width + 20F,
                top + height + 20F,
            )
        } else {
            border?.set(
                left - 20F,
                top - 20F,
                left + width + 20F,
                top + height + 20F,
            )
        }
    }

    fun updateHandles() {
        // With no border yet, the handles keep their previous values, which are null at first.
        val border = this.border ?: return
        // update handles
        val margin = 20F
        // Each handle is a 40 by 40 square centered on the midpoint of the border's right or
        // bottom edge, built as a new rect on every call.
        rightHandle = RectF(
            border.right - margin,
            border.centerY() - margin,
            border.right + margin,
            border.centerY() + margin,
        )

        bottomHandle = RectF(
            border.centerX() - margin,
            border.bottom - margin,
            border.centerX() + margin,
            border.bottom + margin,
        )
    }

    fun rotateCanvas(canvas: Canvas, offsetX: Float, offsetY: Float) {
        // The pivot matches rotatePoint: the center shifted back by the offset, and rotation 0 is
        // skipped.
        if (getRotation() == 0) return
        val x = getCenterX() - offsetX
        val y = getCenterY() - offsetY
        canvas.rotate(getRotation().toFloat(), x, y)
    }

    fun unrotateCanvas(canvas: Canvas, offsetX: Float, offsetY: Float) {
        if (getRotation() == 0) return
        val x = getCenterX() - offsetX
        val y = getCenterY() - offsetY
        // Rotating by 360 minus the angle equals rotating back by the angle around the same pivot,
        // which undoes rotateCanvas when called with the same offsets.
        canvas.rotate(360f - getRotation(), x, y)
    }

    override fun getIcon(context: Context): Drawable {
        return ElementDrawable(context)
    }

    inner class ElementDrawable(val context: Context) : Drawable() {
        override fun draw(canvas: Canvas) {
            // The element is drawn at the top-left of the rotated bounds, or at (0,0) when they
            // are not set.
            val left = getRotatedBounds()?.left ?: 0F
            val top = getRotatedBounds()?.top ?: 0F
            val textPaint = view?.textPaint
            val picturePaint = view?.picturePaint
            drawElement(context, canvas, textPaint, picturePaint, left, top)
        }

        /**
         * Alpha and color filter requests are ignored, and the drawable always reports itself as
         * translucent.
         */
        override fun setAlpha(alpha: Int) = Unit

        override fun setColorFilter(colorFilter: ColorFilter?) = Unit

        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

        override fun getIntrinsicWidth(): Int {
            // Intrinsic size follows the rotated bounds and defaults to 100 when they are null.
            return getRotatedBounds()?.width()?.toInt() ?: 100
        }

        override fun getIntrinsicHeight(): Int {
            return getRotatedBounds()?.height()?.toInt() ?: 100
        }
    }

    fun getRotatedBounds(): RectF? {
        return rotatedBounds
    }

    override fun onTouchUp() {
        // Clears all three latches so the next touch starts with fresh hit tests.
        borderTouched = false
        rightHandleTouched = false
        bottomHandleTouched = false
    }

    fun getBorderRect(): RectF? {
        return border
    }

    override fun scaledDeltaX(deltaX: Float, deltaY: Float): Float {
        val rotationInRadians = getRotation() * Math.PI / 180
        // Rotates a drag delta into the element's frame. At rotation 0 it returns deltaX, and at
        // 90 a delta of (0,10) gives 10.
        return ((deltaX * cos(rotationInRadians) - (-deltaY) * sin(rotationInRadians))).toFloat()
    }

    override fun scaledDeltaY(deltaX: Float, deltaY: Float): Float {
        val rotationInRadians = getRotation() * Math.PI / 180
        // Companion to scaledDeltaX. At rotation 0 it returns deltaY, and at 90 a delta of (10,0)
        // gives -10.
        return (((-deltaX) * sin(rotationInRadians) - (-deltaY) * cos(rotationInRadians))).toFloat()
    }

    /**
     * Replaces the rect outright; passing null makes the center, clip rect and icon size fall back
     * to their defaults.
     */
    fun setRotatedBounds(bounds: RectF?) {
        this.rotatedBounds = bounds
    }

    /**
     * Passing null makes the border hit tests fail and leaves the handles at their last positions,
     * because updateHandles then returns early.
     */
    fun setBorder(border: RectF?) {
        this.border = border
    }
}
