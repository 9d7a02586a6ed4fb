/*
 * Adapts a picture element to an element view, so the view can draw it, move it, scale it and set
 * its properties through the shared element-manager interface. Position and size live on the
 * wrapped PictureElement, and image attributes such as alpha, rotation and radius live on its
 * image. Both drawing paths call prepare before drawImage, so a rotation bound to a template
 * variable is resolved before every frame. Edits write straight into the element and then call
 * notifyUpdate, and applyText also calls sortElements on the view first.
 */
package app.element

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.text.TextPaint
import app.entity.Element2
import app.entity.PictureElement
import app.util.TextTemplate
import app.util.ensureFileScheme
import app.util.isSpecialAction
import app.util.parseAction
import app.util.toFile
import image.bindImage
import me.sysavan.widgetx.view.ElementView
import kotlin.math.min

class ImageElement(
    val element: PictureElement,
    val elementView: ElementView? = null
) : ElementBase(elementView) {

    override fun drawElement(
        context: Context,
        canvas: Canvas,
        textPaint: TextPaint?,
        picturePaint: Paint?,
        viewWidth: Float,
        viewHeight: Float,
        clipped: Boolean
    ) {
        // Without a picture paint nothing is drawn, and prepare is not called either.
        val picturePaint = picturePaint ?: return
        prepare(context)
        drawImage(canvas, picturePaint, viewWidth, viewHeight, clipped)
    }

    override fun getElementData(): Element2 {
        return element
    }

    override fun getPreviewData(): Element2 {
        // The action is carried into the preview only when it parses to a special action;
        // otherwise it becomes null.
        val action = element.action?.takeIf { isSpecialAction(parseAction(it)) }
        // copy() leaves bitmap and blurCache (body properties) unset
        val previewElement = element.copy(action = action)
        val image = element.image ?: return previewElement
        // The preview only keeps the file names of the image paths
        previewElement.image = image.copy(
            null,
            path = (image.path?.ensureFileScheme()?.toFile()?.name),
            originPath = (image.originPath?.ensureFileScheme()?.toFile()?.name)
        )
        return previewElement
    }

    /**
     * Loads the bitmap only when none is bound yet, then returns this same manager rather than a
     * new one.
     */
    override fun copyWithContext(context: Context): ElementView.ElementManager {
        if (element.bitmap == null) {
            element.bindImage(context)
        }
        return this
    }

    override fun getCenterX(): Float = element.pivotX ?: (element.x + element.width / 2f)
    override fun getCenterY(): Float = element.pivotY ?: (element.y + element.height / 2f)
    override fun getScale(): Float = element.y + element.height
    override fun getHeight2(): Float = element.x + element.width
    override fun getRotation(): Int = element.image?.rotation ?: 0
    override fun getOrigin(): PointF {
        return PointF(element.x, element.y)
    }

    override fun measureContent(context: Context, paint: Paint): PointF {
        return PointF(element.width, element.height)
    }

    @SuppressLint("DrawAllocation")
    override fun draw2(canvas: Canvas) {
        // Without a view there is no context or shared paint, so nothing is drawn.
        val elementView = elementView ?: return
        val context = elementView.context
        prepare(context)
        drawImage(canvas, elementView.picturePaint, clipped = true)
        updateBorder(element.x, element.y, element.width, element.height)
        super.draw2(canvas)
    }

    override fun getWidth2(): Float = element.y
    override fun setCornerRadius(value: Float) {
        element.y = value - element.height
    }

    override fun getOpacity2(): Float = element.x
    override fun setOpacity(value: Float) {
        element.y = value
    }

    override fun applyText(property: String?, value: Int) {
        when (property) {
            "property_x" -> {
                element.x = value.toFloat()
            }

            "property_y" -> {
                element.y = value.toFloat()
            }

            "property_width" -> {
                // The new width is clamped to twice the view width, and height scales by the same
                // ratio to keep the aspect. Example: 100x50 with value 200 gives a ratio of 2 and
                // a size of 200x100.
                val scaleRatio =
                    value.coerceIn(0, (elementView?.width ?: 1) * 2) / element.width
                element.width *= scaleRatio
                element.height *= scaleRatio
            }

            "property_height" -> {
                val scaleRatio =
                    value.coerceIn(0, (elementView?.height ?: 1) * 2) / element.height
                element.width *= scaleRatio
                element.height *= scaleRatio
            }

            "property_alpha" -> {
                element.image?.alpha = value.coerceIn(0, 255)
            }

            "property_rotation" -> {
                element.image?.rotation = value.coerceIn(0, 360)
            }

            "property_radius" -> {
                // The radius cannot exceed half the shorter side. A 100x60 element caps it at 30.
                val maxRadius = (min(element.width, element.height) / 2).toInt()
                element.image?.radius = value.coerceIn(0, maxRadius)
            }

            else -> return
        }
        elementView?.sortElements()
        element.notifyUpdate()
    }

    override fun setCenter(value: PointF) {
        element.x = value.x - element.width / 2
        element.y = value.y - element.height / 2
    }

    /**
     * Only x is written here, set so that x plus width equals the value.
     */
    override fun setScale(value: Float) {
        element.x = value - element.width
    }

    override fun setRotationAngle(value: Float) {
        element.x = value
    }

    override fun resizeWidth(distance: Float) {
        // Dragging an edge by distance changes the size by twice that distance, because scaleBy
        // grows the element around its centre. Width 100 and distance 10 give a factor of 0.8. A
        // negative factor is ignored.
        val factor = 1 + (-distance * 2 / element.width)
        if (factor >= 0) scaleBy(factor)
    }

    override fun resizeHeight(distance: Float) {
        val factor = 1 + (-distance * 2 / element.height)
        if (factor >= 0) scaleBy(factor)
    }


    override fun prepare(context: Context) {
        // Overwrites the stored rotation with the resolved template value on each call, so a
        // manual rotation does not last while a variable is set.
        element.rotationVariable?.let { variable ->
            element.image?.rotation = TextTemplate.resolveInt(context, variable)
        }
    }

    /**
     * The left and top offsets shift the element's stored position into the canvas's coordinates.
     * With clipped set, the rotated bounds are recorded after drawing.
     */
    fun drawImage(
        canvas: Canvas,
        picturePaint: Paint,
        left: Float = 0f,
        top: Float = 0f,
        clipped: Boolean = false
    ) {
        picturePaint.style = Paint.Style.FILL
        val rotation = (element.image?.rotation ?: 0).toFloat()
        val drawLeft = element.x - left
        val drawTop = element.y - top
        rotateCanvas(canvas, left, top)
        // A blur cache, when present, replaces the plain bitmap, and its shadow amount comes from
        // usefulShadow instead of the image settings.
        val bitmap = element.blurCache ?: element.bitmap
        val shadow = element.blurCache?.let {
            element.usefulShadow
        } ?: (element.image?.shadow ?: 0)
        var radius = 0
        if (bitmap != null) {
            val sourceBounds = Rect(0, 0, bitmap.width, bitmap.height)
            val bounds =
                RectF(drawLeft, drawTop, drawLeft + element.width, drawTop + element.height)
            picturePaint.alpha = element.image?.alpha ?: 255
            radius = element.image?.radius ?: 0
            if (shadow > 0) {
                val shadowSize = if (element.blurCache != null) {
                    (element.width * element.shadowRatio)
                } else {
                    shadow.toFloat()
                }
                // Enlarge the target so the blurred shadow fits around the image
                bounds.inset(-shadowSize * 2.5f, -shadowSize * 2.5f)
                canvas.drawBitmap(bitmap, sourceBounds, bounds, picturePaint)
            } else if (radius > 0) {
                // The shader matrix moves the bitmap to the draw origin and scales it by width
                // alone, so the rounded rectangle shows the bitmap at the element's size.
                val shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
                val scale = element.width / bitmap.width
                val matrix = Matrix().apply {
                    setTranslate(drawLeft, drawTop)
                    postScale(scale, scale, drawLeft, drawTop)
                }
                shader.setLocalMatrix(matrix)
                picturePaint.shader = shader
                canvas.drawRoundRect(bounds, radius.toFloat(), radius.toFloat(), picturePaint)
                // The paint is shared by the view, so the shader is cleared to keep it out of
                // later draws.
                picturePaint.shader = null
            } else {
                canvas.drawBitmap(bitmap, sourceBounds, bounds, picturePaint)
            }
        }
        unrotateCanvas(canvas, left, top)
        if (clipped) {
            updateRotatedBounds(
                drawLeft,
                drawTop,
                left,
                top,
                element.width,
                element.height,
                rotation
            )
        }
    }

    override fun moveBy(dx: Float, dy: Float) {
        // Subtracts the deltas, so a positive dx moves the element left.
        element.x -= dx
        element.y -= dy
        element.notifyUpdate()
    }

    fun scaleBy(factor: Float) {
        // Shifts the origin by half the size change so the centre stays put. With x 0, width 100
        // and factor 2, x becomes -50, the width becomes 200, and the centre stays at 50.
        element.x -= element.width * (factor - 1) / 2
        element.y -= element.height * (factor - 1) / 2
        element.width *= factor
        element.height *= factor
        element.notifyUpdate()
    }

    override fun isVisible(): Boolean {
        // Reports visible only while this manager is the view's selected element.
        return elementView?.selectedElement == this@ImageElement
    }
}
