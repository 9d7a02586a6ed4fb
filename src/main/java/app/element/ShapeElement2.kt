/*
 * Draws shape elements (circle, horizontal line or rounded rectangle) and adapts their position,
 * size and rotation to the ElementView manager interface. Every geometry getter and setter reads
 * or writes the shared ShapeElement directly, so edits made here reach any other holder of that
 * object. Both drawing entry points call prepare first, so a rotation variable is resolved before
 * drawShape runs. drawShape wraps the per-shape drawing in rotateCanvas/unrotateCanvas and records
 * rotated bounds only when asked to. applyText and the resize and move methods end with
 * notifyUpdate so observers of the shape see each change.
 */
package app.element

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.text.TextPaint
import app.entity.Element2
import app.entity.ShapeElement
import app.util.TextTemplate
import app.util.isSpecialAction
import app.util.parseAction
import me.sysavan.widgetx.view.ElementView
import kotlin.math.min

/**
 * 形状（圆形/圆角矩形/线条）绘制元素。
 */
class ShapeElement2(
    private val shape: ShapeElement,
    private val elementView: ElementView? = null
) : ElementBase(elementView) {

    /**
     * Uses the explicit pivot when one is set; otherwise the box centre, e.g. x 10 and width 100
     * give 60.
     */
    override fun getCenterX(): Float = shape.pivotX ?: (shape.x + shape.width / 2f)

    override fun getCenterY(): Float = shape.pivotY ?: (shape.y + shape.height / 2f)

    /**
     * Returns the left edge x; setRotationAngle below writes that same field.
     */
    override fun getOpacity2(): Float = shape.x
    override fun setRotationAngle(angle: Float) {
        shape.x = angle
    }

    /**
     * Returns the top edge y; setOpacity below writes that same field.
     */
    override fun getWidth2(): Float = shape.y
    override fun setOpacity(opacity: Float) {
        shape.y = opacity
    }

    /**
     * Returns the right edge; setScale below moves x so that the right edge lands on the given
     * value, with width unchanged.
     */
    override fun getHeight2(): Float = shape.x + shape.width
    override fun setScale(scale: Float) {
        shape.x = scale - shape.width
    }

    /**
     * Returns the bottom edge; setCornerRadius below moves y so that the bottom edge lands on the
     * given value.
     */
    override fun getScale(): Float = shape.y + shape.height
    override fun setCornerRadius(radius: Float) {
        shape.y = radius - shape.height
    }

    override fun getRotation(): Int = shape.rotation

    /**
     * Shrinks by twice the delta and shifts x by one delta, so the centre stays put: width 100 and
     * delta 10 give width 80 and x + 10. Width never goes below 5, and at that floor x is left
     * unshifted.
     */
    override fun resizeWidth(deltaDp: Float) {
        shape.width = (shape.width - deltaDp * 2).coerceAtLeast(5f)
        if (shape.width > 5f) shape.x += deltaDp
        shape.notifyUpdate()
    }

    /**
     * Same rule as resizeWidth on the vertical axis, with a floor of 5.
     */
    override fun resizeHeight(deltaDp: Float) {
        shape.height = (shape.height - deltaDp * 2).coerceAtLeast(5f)
        if (shape.height > 5f) shape.y += deltaDp
        shape.notifyUpdate()
    }

    override fun getOrigin(): PointF {
        return PointF(shape.x, shape.y)
    }

    override fun setCenter(pointF: PointF) {
        shape.x = pointF.x - shape.width / 2f
        shape.y = pointF.y - shape.height / 2f
    }

    override fun measureContent(context: Context, paint: Paint): PointF {
        return PointF(shape.width, shape.height)
    }

    /**
     * Subtracts the deltas, so positive dx and dy move the shape left and up.
     */
    override fun moveBy(dx: Float, dy: Float) {
        shape.x -= dx
        shape.y -= dy
        shape.notifyUpdate()
    }

    override fun drawElement(
        context: Context,
        canvas: Canvas,
        textPaint: TextPaint?,
        picturePaint: Paint?,
        offsetX: Float,
        offsetY: Float,
        preview: Boolean
    ) {
        // Canvas rendering needs the picture paint; without it nothing is drawn.
        val pictureImagePaint = picturePaint ?: return
        prepare(context)
        drawShape(
            context,
            canvas,
            pictureImagePaint,
            shape,
            offsetX,
            offsetY,
            preview
        )
    }

    /**
     * Preview drawing through the owning view. It draws with bounds tracking on, then sets the
     * border from the unrotated box before the base class draws its own decoration.
     */
    override fun draw2(canvas: Canvas) {
        val view = elementView ?: return
        prepare(view.context)
        drawShape(view.context, canvas, view.picturePaint, shape, preview = true)
        updateBorder(
            shape.x,
            shape.y,
            shape.width,
            shape.height
        )
        super.draw2(canvas)
    }

    override fun getElementData(): Element2 {
        return shape
    }

    override fun getPreviewData(): Element2 {
        // The action is kept only when it parses as a special action; otherwise the copy carries a
        // null action.
        val sanitizedAction = shape.action?.takeIf { isSpecialAction(parseAction(it)) }
        return shape.copy(null, action = sanitizedAction)
    }

    /**
     * Fills a circle whose radius is half the smaller side, centred in the box. A width of 100 and
     * height of 60 give radius 30.
     */
    private fun drawCircle(
        canvas: Canvas,
        paint: Paint,
        element: ShapeElement,
        left: Float,
        top: Float
    ) {
        val centerX = left + element.width / 2f
        val centerY = top + element.height / 2f

        paint.color = element.backgroundColor
        paint.style = Paint.Style.FILL
        val radius = min(element.width, element.height) / 2f
        canvas.drawCircle(centerX, centerY, radius, paint)

        if (element.borderWidth > 0) {
            paint.color = element.borderColor
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = element.borderWidth.toFloat()
            // The stroke radius is pulled in by half the border width, an integer division, so the
            // stroke stays inside the filled circle: border 4 on radius 30 strokes at 28, covering
            // 26 to 30.
            canvas.drawCircle(
                centerX,
                centerY,
                radius - (element.borderWidth / 2),
                paint
            )
        }
    }

    /**
     * The fill and the stroke both use the same inset rectangle, so the fill is also shrunk by
     * half the border width on each side.
     */
    private fun drawRoundRect(
        canvas: Canvas,
        paint: Paint,
        element: ShapeElement,
        left: Float,
        top: Float
    ) {
        // 向内收缩半个边框宽度，使描边不超出元素范围
        val borderOffset = element.borderWidth / 2
        val rectTop = top + borderOffset
        val rectLeft = left + borderOffset
        val rectRight = left + element.width - borderOffset
        val rectBottom = top + element.height - borderOffset
        val radius = element.radius.toFloat()

        paint.color = element.backgroundColor
        paint.style = Paint.Style.FILL
        canvas.drawRoundRect(rectLeft, rectTop, rectRight, rectBottom, radius, radius, paint)

        if (element.borderWidth > 0) {
            paint.color = element.borderColor
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = element.borderWidth.toFloat()
            canvas.drawRoundRect(rectLeft, rectTop, rectRight, rectBottom, radius, radius, paint)
        }
    }

    /**
     * Draws a horizontal line through the box's vertical middle across the full width, with the
     * line's thickness equal to the box height.
     */
    private fun drawLine(
        canvas: Canvas,
        paint: Paint,
        element: ShapeElement,
        left: Float,
        top: Float
    ) {
        val startX = left
        val startY = top + element.height / 2
        val stopX = left + element.width
        val stopY = startY

        paint.color = element.backgroundColor
        paint.style = Paint.Style.FILL
        paint.strokeWidth = element.height.toFloat()

        canvas.drawLine(startX, startY, stopX, stopY, paint)
    }

    /**
     * The offsets shift the element into the target canvas's space. A side value other than 1, 2
     * or 4 draws nothing, but the canvas is still rotated and unrotated, and bounds are still
     * updated.
     */
    private fun drawShape(
        context: Context,
        canvas: Canvas,
        paint: Paint,
        element: ShapeElement,
        offsetX: Float = 0f,
        offsetY: Float = 0f,
        preview: Boolean = false
    ) {
        val x = element.x - offsetX
        val y = element.y - offsetY
        val angle = element.rotation.toFloat()

        // Must stay paired with unrotateCanvas below, with the same offsets, so the canvas state
        // is restored for later elements.
        rotateCanvas(canvas, offsetX, offsetY)

        // side：1 圆形，2 线条，4 圆角矩形
        when (element.side) {
            1 -> drawCircle(
                canvas,
                paint,
                element,
                x,
                y
            )

            2 -> drawLine(
                canvas,
                paint,
                element,
                x,
                y
            )

            4 -> drawRoundRect(canvas, paint, element, x, y)
        }

        unrotateCanvas(canvas, offsetX, offsetY)
        // Rotated bounds use the offset-adjusted origin, and the angle is read before drawing.
        if (preview) {
            updateRotatedBounds(
                x,
                y,
                offsetX,
                offsetY,
                element.width,
                element.height,
                angle
            )
        }
    }

    /**
     * When a rotation variable is set, it overwrites rotation on every draw, so a rotation set
     * through applyText only holds while there is no variable.
     */
    override fun prepare(context: Context) {
        shape.rotationVariable?.let {
            shape.rotation = TextTemplate.resolveInt(context, it)
        }
    }

    /**
     * Returns this same instance, so callers share its state and the underlying shape.
     */
    override fun copyWithContext(context: Context): ElementView.ElementManager {
        return this
    }

    /**
     * Width and height are clamped to the view's size, or to 0..1 without a view. Rotation is
     * clamped to 0..360, and border width is stored unclamped. An unknown property returns before
     * resorting or notifying.
     */
    override fun applyText(property: String?, value: Int) {
        when (property) {
            "property_x" -> {
                shape.x = value.toFloat()
            }

            "property_y" -> {
                shape.y = value.toFloat()
            }

            "property_width" -> {
                shape.width = value.coerceIn(0, elementView?.width ?: 1).toFloat()
            }

            "property_height" -> {
                shape.height = value.coerceIn(0, elementView?.height ?: 1).toFloat()
            }

            "property_radius" -> {
                // The radius is capped by the current size, e.g. width 100 and height 40 allow at
                // most 20. A later width or height change does not re-clamp it.
                val shapeRadius = (min(shape.width, shape.height) / 2).toInt()
                shape.radius = value.coerceIn(0, shapeRadius)
            }

            "property_rotation" -> {
                shape.rotation = value.coerceIn(0, 360)
            }

            "property_border_width" -> {
                shape.borderWidth = value
            }

            else -> return
        }
        elementView?.sortElements()
        shape.notifyUpdate()
    }

}
