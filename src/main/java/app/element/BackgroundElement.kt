/*
 * Draws a full-canvas background, either a solid color or a bitmap stretched to the canvas, inside
 * a rounded rectangle whose radius and alpha come from the wrapped ElementBackground. Every
 * geometry override returns zero or does nothing, so the background stays at the origin and is
 * never moved, rotated, scaled or resized. Radius and alpha change only through applyText, which
 * writes them into the ElementBackground that drawElement reads on the next draw. draw2 lets the
 * base class draw its selection controls first, then paints the background over them with the
 * view's own paints.
 */
package app.element

import android.content.Context
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.Shader
import android.text.TextPaint
import app.entity.Element2 as Element
import app.entity.ElementBackground
import app.util.ensureFileScheme
import app.util.toFile
import image.bindImage
import me.sysavan.widgetx.view.ElementView

class BackgroundElement(
    private val background: ElementBackground,
    private val view2: ElementView? = null,
) : ElementBase(view2) {

    /**
     * Rotation 0 makes the inherited rotatePoint return its input unchanged and makes rotateCanvas
     * and unrotateCanvas return early, so touch points and the canvas are never transformed for
     * the background.
     */
    override fun getRotation() = 0
    override fun getCenterX() = 0F
    override fun getCenterY() = 0F

    override fun getOrigin(): PointF {
        return PointF()
    }

    override fun setCenter(p: PointF) = Unit

    override fun getElementData(): Element {
        return background
    }

    override fun measureContent(context: Context, paint: Paint): PointF {
        return PointF()
    }

    override fun drawElement(
        context: Context,
        canvas: Canvas,
        textPaint: TextPaint?,
        picturePaint: Paint?,
        left: Float,
        top: Float,
        fullscreen: Boolean,
    ) {
        // Without a paint nothing is drawn. Left, top and fullscreen are ignored because the
        // rectangle always spans the whole canvas. A null radius gives square corners and a null
        // alpha draws fully opaque.
        if (picturePaint == null) return
        // 圆角半径
        val radius = (background.radius ?: 0).toFloat()
        // 图片绘制到圆角矩形内
        val bitmap = background.bitmap
        val rect = RectF(0F, 0F, canvas.width.toFloat(), canvas.height.toFloat())
        val alpha = background.alpha ?: 255
        if (bitmap == null) {
            // 如果不存在图片，则绘制纯色
            picturePaint.style = Paint.Style.FILL
            // With no stored color a fixed dark gray is used.
            picturePaint.color = background.color ?: Color.parseColor("#212121")
            picturePaint.alpha = alpha
            canvas.drawRoundRect(rect, radius, radius, picturePaint)
        } else {
            picturePaint.alpha = alpha
            // 如果存在图片，就按照图片
            val bitmapShader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            val matrix = Matrix()
            // Each axis is scaled separately so the bitmap covers exactly the canvas. For example,
            // a 540x270 bitmap on a 1080x810 canvas gets dx 2 and dy 3, which stretches it when
            // the aspect ratios differ.
            val dx = canvas.width.toFloat() / bitmap.width.toFloat()
            val dy = canvas.height.toFloat() / bitmap.height.toFloat()
            matrix.postScale(dx, dy, 0f, 0f)
            bitmapShader.setLocalMatrix(matrix)
            picturePaint.shader = bitmapShader
            // 先绘制一个圆角矩形
            canvas.drawRoundRect(rect, radius, radius, picturePaint)
            // The shader is cleared after drawing so later users of the same shared paint do not
            // paint with this bitmap.
            picturePaint.shader = null
        }
    }

    /**
     * Resizing, moving, scale, corner radius and opacity calls are all ignored; radius and alpha
     * change only through applyText.
     */
    override fun resizeWidth(dx: Float) = Unit

    // 背景不会旋转
    override fun setRotationAngle(angle: Float) = Unit

    // 背景不会缩放
    override fun setScale(s: Float) = Unit
    override fun getScale(): Float {
        return 0F
    }

    override fun moveBy(deltaX: Float, deltaY: Float) = Unit

    override fun getWidth2() = 0F

    override fun getHeight2() = 0F

    override fun setCornerRadius(cornerRadius: Float) = Unit

    override fun setOpacity(f: Float) = Unit

    override fun resizeHeight(deltaY: Float) = Unit

    /**
     * Only the two keys below are handled and the value is stored as given; any other key, or
     * null, changes nothing.
     */
    override fun applyText(key: String?, value: Int) {
        if (key == "property_radius") {
            background.radius = value
            return
        }
        if (key == "property_alpha") {
            background.alpha = value
            return
        }
    }

    override fun prepare(context: Context) = Unit

    override fun getOpacity2(): Float {
        return 0F
    }

    override fun getPreviewData(): Element {
        // The copy starts with no image, so a background without an image previews with none; with
        // one, path and originPath are reduced to bare file names.
        val data = background.copy(null, image = null)
        val image = background.image ?: return data
        data.image = image.copy(
            null,
            image.path?.ensureFileScheme()?.toFile()?.name,
            originPath = image.originPath?.ensureFileScheme()?.toFile()?.name,
        )
        return data
    }

    override fun copyWithContext(context: Context): ElementView.ElementManager {
        // Loads the image only when no bitmap is bound yet, and returns this same instance rather
        // than a new one.
        if (background.bitmap == null) {
            background.bindImage(context)
        }
        return this
    }

    override fun draw2(canvas: Canvas) {
        super.draw2(canvas)
        // Without a view there are no paints, so only the base class draw runs.
        val view = view2 ?: return
        val context = view.context
        drawElement(context, canvas, view.textPaint, view.picturePaint, 0f, 0f, false)
    }
}
