/*
 * Draws a progress element on an Android Canvas as a ring, a horizontal bar or a vertical bar, and
 * lets an editor view move, resize and edit that element. Drawing enters through drawElement (for
 * an external canvas at an offset) or draw2 (for the attached ElementView). Both run prepare to
 * resolve a templated rotation, then drawShapeAt. drawShapeAt resolves the progress values, wraps
 * the chosen shape routine in rotateCanvas/unrotateCanvas, and optionally updates the rotated
 * bounds. Every shape routine reuses the caller's Paint, overwriting its color, style and stroke
 * width. Editing methods mutate the shared ProgressElement and then call notifyUpdate so listeners
 * redraw.
 */
package app.element

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.text.TextPaint
import app.entity.Element2
import app.entity.ProgressElement
import app.util.TextTemplate
import app.util.isSpecialAction
import app.util.parseAction
import me.sysavan.widgetx.view.ElementView
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Adapts one ProgressElement to the ElementBase contract; the element is mutated in place, and
 * elementView is null when the shape is only rendered and not edited.
 */
class ShapeElement(@JvmField val element: ProgressElement, @JvmField val elementView: ElementView? = null) :
    ElementBase(elementView) {

    /**
     * Subtracts the deltas, so a positive dx moves the element left and a positive dy moves it up.
     */
    override fun moveBy(dx: Float, dy: Float) {
        element.x -= dx
        element.y -= dy
        element.notifyUpdate()
    }

    /**
     * Shrinks the width by 2*d and shifts x by d, so both edges move inward and the center stays
     * put. Width 100, d 10: width becomes 80 and x grows by 10. The width never drops below 5, and
     * x is not shifted once that floor is reached.
     */
    override fun resizeWidth(d: Float) {
        element.width = max((element.width - 2 * d), 5f)
        if (element.width > 5) element.x += d
        element.notifyUpdate()
    }

    /**
     * Same as resizeWidth on the vertical axis, with a floor of 5 and a shift of y by d that keeps
     * the center fixed.
     */
    override fun resizeHeight(d: Float) {
        element.height = max((element.height - 2 * d), 5f)
        if (element.height > 5) element.y += d
        element.notifyUpdate()
    }

    override fun setCornerRadius(r: Float) {
        element.y = r - element.height
    }

    override fun setOpacity(o: Float) {
        element.y = o
    }

    override fun setRotationAngle(angle: Float) {
        element.x = angle
    }

    override fun setScale(s: Float) {
        element.x = s - element.width
    }

    /**
     * Places the origin so that the element's middle lands on center. For a 100x40 element and
     * center (200, 100), the origin becomes (150, 80).
     */
    override fun setCenter(center: PointF) {
        element.x = center.x - element.width / 2
        element.y = center.y - element.height / 2
    }

    override fun getWidth2(): Float = element.y
    override fun getHeight2(): Float = element.x + element.width
    /**
     * A non-null pivotX replaces the geometric center, so rotation and handles turn around the
     * pivot.
     */
    override fun getCenterX(): Float {
        val a = element.pivotX ?: (element.x + element.width / 2f)
        return a
    }

    override fun getCenterY(): Float {
        val a = element.pivotY ?: (element.y + element.height / 2f)
        return a
    }

    override fun getOrigin(): PointF {
        return PointF(element.x, element.y)
    }

    override fun getRotation(): Int = element.rotation
    override fun getScale(): Float = element.height + element.y
    override fun getOpacity2(): Float = element.x

    /**
     * The shape has no text, so its measured size is just its stored box and textPaint is ignored.
     */
    override fun measureContent(context: Context, textPaint: Paint): PointF {
        return PointF(element.width, element.height)
    }

    override fun drawElement(
        context: Context,
        canvas: Canvas,
        textPaint: TextPaint?,
        picturePaint: Paint?,
        x: Float,
        y: Float,
        adjust: Boolean
    ) {
        // Nothing is drawn without a paint, and prepare is skipped as well.
        if (picturePaint == null) return
        prepare(context)
        drawShapeAt(context, canvas, picturePaint, element, x, y, adjust)
    }

    /**
     * Renders at the element's own coordinates with bounds adjustment. The border box is then
     * refreshed before super.draw2, which draws on top of the shape.
     */
    override fun draw2(canvas: Canvas) {
        val view = elementView ?: return
        prepare(view.context)
        drawShapeAt(view.context, canvas, view.picturePaint, element, adjust = true)
        updateBorder(element.x, element.y, element.width, element.height)
        super.draw2(canvas)
    }

    override fun getElementData(): Element2 {
        return element
    }

    /**
     * Applies one numeric property edit with range limits, then re-sorts the view and notifies.
     * Unknown keys return early without either side effect. Width and height are capped by the
     * view size, or by 1 when there is no view. The radius is capped at half the shorter side: a
     * 100x40 shape allows at most 20. Rotation is kept within 0..360.
     */
    override fun applyText(key: String?, value: Int) {
        when (key) {
            "property_width" -> element.width =
                value.coerceIn(0, elementView?.width ?: 1).toFloat()
            "property_height" -> element.height =
                value.coerceIn(0, elementView?.height ?: 1).toFloat()
            "property_x" -> element.x = value.toFloat()
            "property_y" -> element.y = value.toFloat()
            "property_radius" -> element.radius =
                value.coerceIn(0, (min(element.width, element.height) / 2).toInt())
            "property_rotation" -> element.rotation = value.coerceIn(0, 360)
            "property_border_width" -> element.borderWidth = value
            else -> return
        }
        elementView?.sortElements()
        element.notifyUpdate()
    }

    /**
     * The preview copy has no id. It keeps the action only when it parses as a special action; any
     * other action is dropped.
     */
    override fun getPreviewData(): Element2 {
        val action = element.action
        val previewAction = if (action == null || !isSpecialAction(parseAction(action))) null else action
        return element.copy(id = null, action = previewAction)
    }

    /**
     * Offsets are subtracted from the element position, so a caller can draw into a canvas whose
     * origin sits at (offsetX, offsetY). When none of isCircle, isHorizontal or isVertical holds,
     * nothing is drawn, but rotation is still applied and undone.
     */
    fun drawShapeAt(
        context: Context,
        canvas: Canvas,
        picturePaint: Paint,
        element: ProgressElement,
        offsetX: Float = 0f,
        offsetY: Float = 0f,
        adjust: Boolean = false
    ) {
        val imgX = element.x - offsetX
        val imgY = element.y - offsetY
        // Captured only for updateRotatedBounds; prepare has already resolved any rotation
        // variable before this runs.
        val rotation = element.rotation.toFloat()

        // All drawing stays between rotateCanvas and unrotateCanvas, which run even when no shape branch
        // draws.
        rotateCanvas(canvas, offsetX, offsetY)

        // Resolved on every draw so that templated values follow their current data.
        resolveProgressValues(context, element)

        // autoCorner is nullable, and only an explicit true picks the rounded variant; null or
        // false picks the square-ended one.
        if (element.isCircle()) {
            if (element.autoCorner == true)
                drawRingProgressRounded(context, canvas, picturePaint, imgX, imgY)
            else
                drawRingProgress(context, canvas, picturePaint, imgX, imgY)
        } else if (element.isHorizontal()) {
            if (element.autoCorner == true)
                drawHorizontalProgress(context, canvas, picturePaint, imgX, imgY)
            else
                drawRectProgress(context, canvas, picturePaint, imgX, imgY)
        } else if (element.isVertical()) {
            if (element.autoCorner == true)
                drawVerticalProgress(context, canvas, picturePaint, imgX, imgY)
            else
                drawVerticalRect(context, canvas, picturePaint, imgX, imgY)
        }

        unrotateCanvas(canvas, offsetX, offsetY)

        // Only callers passing adjust recompute the rotated hit bounds. drawElement forwards its
        // own flag, and draw2 always passes true.
        if (adjust) {

            updateRotatedBounds(
                imgX,
                imgY,
                offsetX,
                offsetY,
                element.width,
                element.height,
                rotation
            )
        }
    }

    /**
     * Each of progress, max and min is stringified. A plain number such as "50" parses directly to
     * 50f; any other text is resolved through TextTemplate.resolveFloat. The results go into the
     * temp fields, leaving the original values untouched.
     */
    fun resolveProgressValues(context: Context, element: ProgressElement) {
        element.progressTemp =
            element.progress.toString().toFloatOrNull() ?: TextTemplate.resolveFloat(
                context,
                element.progress.toString()
            )
        element.maxTemp =
            element.max.toString().toFloatOrNull() ?: TextTemplate.resolveFloat(
                context,
                element.max.toString()
            )
        element.minTemp =
            element.min.toString().toFloatOrNull() ?: TextTemplate.resolveFloat(
                context,
                element.min.toString()
            )
    }

    fun drawHorizontalProgress(
        context: Context,
        canvas: Canvas,
        picturePaint: Paint,
        imgX: Float,
        imgY: Float,
    ) {
        // Rounded ends are drawn only when the bar is at least as wide as it is tall. Taller bars
        // fall back to drawRectProgress.
        if (element.width / element.height >= 1f) { // 横向
            // Half the border is inset on every side so the stroke, centered on the edge, stays
            // inside the element box.
            val strokeWidth = (element.borderWidth / 2).toFloat()
            val top = imgY + strokeWidth
            val left = imgX + strokeWidth
            val right = imgX + element.width - strokeWidth
            val bottom = imgY + element.height - strokeWidth
            val cornerRadius = element.radius.toFloat()
            // 绘制背景
            picturePaint.color = element.backgroundColor
            picturePaint.style = Paint.Style.FILL

            canvas.drawRoundRect(left, top, right, bottom, cornerRadius, cornerRadius, picturePaint)

            // 绘制进度条
            picturePaint.color = element.progressColor
            picturePaint.style = Paint.Style.FILL
            val roundRect = Path().apply {
                addRoundRect(
                    left,
                    top,
                    right,
                    bottom,
                    floatArrayOf(
                        cornerRadius, cornerRadius, cornerRadius, cornerRadius,
                        cornerRadius, cornerRadius, cornerRadius, cornerRadius
                    ),
                    Path.Direction.CW
                )
            }
            // A copy of the full rounded rect is slid left so that its right edge lands at imgX +
            // width * progress. Intersecting it with the track gives a fill rounded at both ends.
            // Width 200 at x 0, border 0, progress 0.25: red spans -150..50 and the fill spans
            // 0..50.
            val red = Path().apply {
                addRoundRect(
                    left - (right - (imgX + element.width * element.progressPercentage())),
                    top,
                    right - (right - (imgX + element.width * element.progressPercentage())),
                    bottom,
                    floatArrayOf(
                        cornerRadius, cornerRadius, cornerRadius, cornerRadius,
                        cornerRadius, cornerRadius, cornerRadius, cornerRadius
                    ),
                    Path.Direction.CW
                )
            }
            val progress = Path().apply {
                op(roundRect, red, Path.Op.INTERSECT)
            }
            canvas.drawPath(progress, picturePaint)

            // 绘制边框
            if (element.borderWidth > 0) {
                picturePaint.color = element.borderColor
                picturePaint.style = Paint.Style.STROKE
                picturePaint.strokeWidth = element.borderWidth.toFloat()
                canvas.drawRoundRect(
                    left,
                    top,
                    right,
                    bottom,
                    cornerRadius,
                    cornerRadius,
                    picturePaint
                )
            }
        } else {
            drawRectProgress(context, canvas, picturePaint, imgX, imgY)
        }

    }


    /**
     * The fill rises from the bottom. A plain rect from the top down to imgY + height * (1 -
     * progress) is cut from the track, so the bottom corners stay rounded and the top edge of the
     * fill is flat. Height 100 at y 0, progress 0.3: the cut covers 0..70 and the fill covers
     * 70..100.
     */
    fun drawVerticalRect(
        context: Context,
        canvas: Canvas,
        picturePaint: Paint,
        imgX: Float,
        imgY: Float,
    ) {
        val strokeWidth = (element.borderWidth / 2).toFloat()
        val top = imgY + strokeWidth
        val left = imgX + strokeWidth
        val right = imgX + element.width - strokeWidth
        val bottom = imgY + element.height - strokeWidth
        val cornerRadius = element.radius.toFloat()
        // 绘制背景
        picturePaint.color = element.backgroundColor
        picturePaint.style = Paint.Style.FILL

        canvas.drawRoundRect(left, top, right, bottom, cornerRadius, cornerRadius, picturePaint)

        // 绘制进度条
        picturePaint.color = element.progressColor
        picturePaint.style = Paint.Style.FILL
        val roundRect = Path().apply {
            addRoundRect(
                left,
                top,
                right,
                bottom,
                floatArrayOf(
                    cornerRadius, cornerRadius, cornerRadius, cornerRadius,
                    cornerRadius, cornerRadius, cornerRadius, cornerRadius
                ),
                Path.Direction.CW
            )
        }
        val red = Path().apply {
            addRect(
                left,
                top,
                right,
                (imgY + element.height * (1 - element.progressPercentage())),
                Path.Direction.CW
            )
        }
        val progress = Path().apply {
            op(roundRect, red, Path.Op.DIFFERENCE)
        }
        canvas.drawPath(progress, picturePaint)
        // 绘制边框
        if (element.borderWidth > 0) {
            picturePaint.color = element.borderColor
            picturePaint.style = Paint.Style.STROKE
            picturePaint.strokeWidth = element.borderWidth.toFloat()
            canvas.drawRoundRect(
                left,
                top,
                right,
                bottom,
                cornerRadius,
                cornerRadius,
                picturePaint
            )
        }
    }

    fun drawVerticalProgress(
        context: Context,
        canvas: Canvas,
        picturePaint: Paint,
        imgX: Float,
        imgY: Float
    ) {
        // Rounded fill ends are drawn only when the bar is at least as tall as it is wide. Wider
        // bars fall back to drawVerticalRect.
        if (element.height / element.width >= 1f) { // 纵向
            val strokeWidth = (element.borderWidth / 2).toFloat()
            val top = imgY + strokeWidth
            val left = imgX + strokeWidth
            val right = imgX + element.width - strokeWidth
            val bottom = imgY + element.height - strokeWidth
            val cornerRadius = element.radius.toFloat()
            // 绘制背景
            picturePaint.color = element.backgroundColor
            picturePaint.style = Paint.Style.FILL

            canvas.drawRoundRect(left, top, right, bottom, cornerRadius, cornerRadius, picturePaint)

            // 绘制进度条
            picturePaint.color = element.progressColor
            picturePaint.style = Paint.Style.FILL
            val roundRect = Path().apply {
                addRoundRect(
                    left,
                    top,
                    right,
                    bottom,
                    floatArrayOf(
                        cornerRadius, cornerRadius, cornerRadius, cornerRadius,
                        cornerRadius, cornerRadius, cornerRadius, cornerRadius
                    ),
                    Path.Direction.CW
                )
            }
            // Rounded rect slid down by (imgY + height * (1 - progress)) minus top, then
            // intersected. Height 100 at y 0, border 0, progress 0.3: the shift is 70, red spans
            // 70..170 and the fill is 70..100.
            val red = Path().apply {
                addRoundRect(
                    left,
                    (imgY + element.height * (1 - element.progressPercentage())),
                    right,
                    bottom + (imgY + element.height * (1 - element.progressPercentage())) - top,
                    floatArrayOf(
                        cornerRadius, cornerRadius, cornerRadius, cornerRadius,
                        cornerRadius, cornerRadius, cornerRadius, cornerRadius
                    ),
                    Path.Direction.CW
                )
            }
            val progress = Path().apply {
                op(roundRect, red, Path.Op.INTERSECT)
            }
            canvas.drawPath(progress, picturePaint)
            // 绘制边框
            if (element.borderWidth > 0) {
                picturePaint.color = element.borderColor
                picturePaint.style = Paint.Style.STROKE
                picturePaint.strokeWidth = element.borderWidth.toFloat()
                canvas.drawRoundRect(
                    left,
                    top,
                    right,
                    bottom,
                    cornerRadius,
                    cornerRadius,
                    picturePaint
                )
            }
        } else {
            drawVerticalRect(context, canvas, picturePaint, imgX, imgY)
        }

    }

    /**
     * The fill grows from the left with a flat right edge. Everything from progressRight -
     * radius/10 to the right side is cut from the rounded track.
     */
    fun drawRectProgress(
        context: Context,
        canvas: Canvas,
        picturePaint: Paint,
        imgX: Float,
        imgY: Float
    ) {
        val strokeWidth = (element.borderWidth / 2).toFloat()
        val top = imgY + strokeWidth
        val left = imgX + strokeWidth
        val right = imgX + element.width - strokeWidth
        val bottom = imgY + element.height - strokeWidth
        val cornerRadius = element.radius.toFloat()
        // 绘制背景
        picturePaint.color = element.backgroundColor
        picturePaint.style = Paint.Style.FILL

        canvas.drawRoundRect(left, top, right, bottom, cornerRadius, cornerRadius, picturePaint)

        // 绘制进度条
        picturePaint.color = element.progressColor
        picturePaint.style = Paint.Style.FILL
        // This edge is measured from imgX without the stroke inset, so it spans the full element
        // width. Width 200, progress 0.5, radius 20: progressRight is 100 and the cut starts at
        // 98.
        val progressRight = imgX + element.width * element.progressPercentage()
        val roundRect = Path().apply {
            addRoundRect(
                left,
                top,
                right,
                bottom,
                floatArrayOf(
                    cornerRadius, cornerRadius, cornerRadius, cornerRadius,
                    cornerRadius, cornerRadius, cornerRadius, cornerRadius
                ),
                Path.Direction.CW
            )
        }
        val red = Path().apply {
            addRect(progressRight - cornerRadius / 10, top, right, bottom, Path.Direction.CW)
        }
        val progress = Path().apply {
            op(roundRect, red, Path.Op.DIFFERENCE)
        }

        canvas.drawPath(progress, picturePaint)

        // 绘制边框
        if (element.borderWidth > 0) {
            picturePaint.color = element.borderColor
            picturePaint.style = Paint.Style.STROKE
            picturePaint.strokeWidth = element.borderWidth.toFloat()
            canvas.drawRoundRect(
                left,
                top,
                right,
                bottom,
                cornerRadius,
                cornerRadius,
                picturePaint
            )
        }
    }

    /**
     * Here element.radius is the ring thickness. The ring's outer radius is half the shorter side
     * less half the border, and its inner radius is that value minus the thickness. Progress
     * starts at twelve o'clock, runs clockwise, and gets round caps at both ends when the ring is
     * thin enough.
     */
    fun drawRingProgressRounded(
        context: Context,
        canvas: Canvas,
        picturePaint: Paint,
        imgX: Float,
        imgY: Float
    ) {
        val centerX = imgX + element.width / 2
        val centerY = imgY + element.height / 2
        val strokeWidth = (element.borderWidth / 2).toFloat()
        val radius = min(element.width, element.height) / 2 - strokeWidth
        val innerRadius = radius - element.radius

        // 绘制背景环
        picturePaint.color = element.backgroundColor
        picturePaint.style = Paint.Style.FILL


        // 绘制环形背景
        val outerCircle1 = Path().apply {
            addCircle(centerX, centerY, radius, Path.Direction.CW)
        }
        val innerCircle1 = Path().apply {
            addCircle(centerX, centerY, innerRadius, Path.Direction.CW)
        }
        // The background is the outer disc minus the inner disc. Stroking this same path later
        // outlines both circles.
        val ring1 = Path(outerCircle1).apply {
            op(innerCircle1, Path.Op.DIFFERENCE)
        }
        canvas.drawPath(ring1, picturePaint)

        // 绘制前景环
        picturePaint.color = element.progressColor
        picturePaint.style = Paint.Style.FILL

        val top1 = centerY - radius
        val left1 = centerX - radius
        val right1 = centerX + radius
        val bottom1 = centerY + radius
        // Progress 0.25 gives a 90 degree sweep, measured from the -90 start, which is the top of
        // the circle.
        val sweepAngle = element.progressPercentage() * 360
        // 两端圆帽所占的角度，环宽超过半径一半时不绘制圆帽
        val cornerRadius = if (element.radius > radius / 2) {
            0f
        } else {
            val capRadius = element.radius / 2f
            capRadius / ((radius - capRadius) * (2 * PI)).toFloat() * 360
        }
        // 绘制进度环，限制在最小半径之内
        val ring2 = Path().apply {
            addArc(left1, top1, right1, bottom1, -90f, sweepAngle)
            lineTo(centerX, centerY)
        }

        val miniCircle2 = Path().apply {
            addArc(
                left1 + element.radius,
                top1 + element.radius,
                right1 - element.radius,
                bottom1 - element.radius,
                -90f,
                sweepAngle
            )
            lineTo(centerX, centerY)
        }

        val progressRing = Path(ring2).apply {
            op(miniCircle2, Path.Op.DIFFERENCE)
        }

        canvas.drawPath(progressRing, picturePaint)


        // 在进度环起点和终点绘制圆帽
        if (cornerRadius > 0) {
            // Caps sit midway through the ring thickness. Angle 0 gives (centerX, centerY -
            // capDistance), the top, which matches the arc start. Sine on x and minus cosine on y
            // move clockwise like the arc. A 90 degree sweep puts the end cap at (centerX +
            // capDistance, centerY).
            val capRadius = element.radius / 2f
            val capDistance = radius - capRadius
            val startAngleInRad0 = 0.0
            val endAngleInRad0 = (PI.toFloat() * (sweepAngle / 180)).toDouble()
            val extraCircle = Path().apply {
                addCircle(
                    centerX + sin(startAngleInRad0).toFloat() * capDistance,
                    centerY - cos(startAngleInRad0).toFloat() * capDistance,
                    capRadius,
                    Path.Direction.CW
                )
                addCircle(
                    centerX + sin(endAngleInRad0).toFloat() * capDistance,
                    centerY - cos(endAngleInRad0).toFloat() * capDistance,
                    capRadius,
                    Path.Direction.CW
                )
            }

            canvas.drawPath(extraCircle, picturePaint)
        }


        // 绘制边框
        if (element.borderWidth > 0) {
            picturePaint.color = element.borderColor
            picturePaint.style = Paint.Style.STROKE
            picturePaint.strokeWidth = element.borderWidth.toFloat()
            canvas.drawPath(ring1, picturePaint)
        }
    }

    /**
     * Same geometry as drawRingProgressRounded without caps, so both ends of the progress sector
     * are cut straight along the radius.
     */
    fun drawRingProgress(
        context: Context,
        canvas: Canvas,
        picturePaint: Paint,
        imgX: Float,
        imgY: Float
    ) {
        val centerX = imgX + element.width / 2
        val centerY = imgY + element.height / 2
        val strokeWidth = (element.borderWidth / 2).toFloat()
        val radius = min(element.width, element.height) / 2 - strokeWidth
        val innerRadius = radius - element.radius

        // 绘制背景环
        picturePaint.color = element.backgroundColor
        picturePaint.style = Paint.Style.FILL


        // 绘制环形背景
        val outerCircle1 = Path().apply {
            addCircle(centerX, centerY, radius, Path.Direction.CW)
        }
        val innerCircle1 = Path().apply {
            addCircle(centerX, centerY, innerRadius, Path.Direction.CW)
        }
        val ring1 = Path(outerCircle1).apply {
            op(innerCircle1, Path.Op.DIFFERENCE)
        }
        canvas.drawPath(ring1, picturePaint)

        // 绘制前景环
        picturePaint.color = element.progressColor
        picturePaint.style = Paint.Style.FILL

        val top1 = centerY - radius
        val left1 = centerX - radius
        val right1 = centerX + radius
        val bottom1 = centerY + radius
        val sweepAngle = element.progressPercentage() * 360

        // 绘制进度环，限制在最小半径之内
        val ring2 = Path().apply {
            addArc(left1, top1, right1, bottom1, -90f, sweepAngle)
            lineTo(centerX, centerY)
        }

        val miniCircle2 = Path().apply {
            addArc(
                left1 + element.radius,
                top1 + element.radius,
                right1 - element.radius,
                bottom1 - element.radius,
                -90f,
                sweepAngle
            )
            lineTo(centerX, centerY)
        }

        val progressRing = Path(ring2).apply {
            op(miniCircle2, Path.Op.DIFFERENCE)
        }
        canvas.drawPath(progressRing, picturePaint)

        // 绘制边框
        if (element.borderWidth > 0) {
            picturePaint.color = element.borderColor
            picturePaint.style = Paint.Style.STROKE
            picturePaint.strokeWidth = element.borderWidth.toFloat()
            canvas.drawPath(ring1, picturePaint)
        }
    }

    /**
     * Runs before every draw. A non-null rotationVariable overwrites the stored rotation with its
     * resolved value, so a rotation set directly is replaced on the next draw.
     */
    override fun prepare(context: Context) {
        if (element.rotationVariable != null) {
            element.rotation = TextTemplate.resolveInt(context, element.rotationVariable!!)
        }
    }

    /**
     * Returns this same instance, so any state changed through the result is shared with this
     * manager.
     */
    override fun copyWithContext(context: Context): ElementView.ElementManager {
        return this
    }


}
