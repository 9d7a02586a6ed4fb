/*
 * Lays out and draws a text element's template-rendered text as a multi-line StaticLayout, with
 * optional style flags, custom typeface, shadow and a right-aligned author line below the text.
 * The shared ElementView paint is restyled from the element on every draw, and the resulting
 * layout and combined height are kept in fields. Geometry getters then use those fields, so values
 * such as the centre depend on a prior measure or draw. Width and text size are stored in dp and
 * converted to pixels when drawing, while x and y are used on the canvas as they are.
 */
package app.element

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.view.Gravity
import app.entity.Element2
import app.io.DensityUtils
import app.typeface.TypefaceCache
import app.util.TextTemplate
import app.util.isSpecialAction
import app.util.parseAction
import app.widget3.TextOriginDao
import me.sysavan.widgetx.view.ElementView

class TextElement(
    private val text: app.entity.TextElement,
    private val elementView: ElementView? = null
) : ElementBase(elementView) {

    /**
     * Last layout built by measureContent or draw2; null until one of them runs.
     */
    var layout: StaticLayout? = null
    /**
     * Height of the main text plus the author line, set on each drawText call.
     */
    private var textHeight = 0

    /**
     * Without a pivot, the centre is x plus half the last layout width, or just x before any
     * layout exists.
     */
    override fun getCenterX(): Float =
        text.pivotX ?: (text.x + layout.let { if (it == null) 0f else it.width / 2f })
    /**
     * Without a pivot this returns y, the top edge, not a vertical middle.
     */
    override fun getCenterY(): Float = text.pivotY ?: text.y
    override fun getWidth2(): Float = text.y
    override fun setOpacity(opacity: Float) {
        text.y = opacity
    }
    /**
     * Right edge: x plus the dp width converted to pixels. setScale below inverts it by moving x.
     */
    override fun getHeight2(): Float = text.x + DensityUtils.dpToPxFloat(text.width)
    override fun setScale(scale: Float) {
        text.x = scale - DensityUtils.dpToPxFloat(text.width)
    }
    /**
     * Bottom edge from the rotated bounds height minus 20 plus y; with no bounds yet the height
     * counts as 0. Bounds 120 high at y 50 give 150.
     */
    override fun getScale(): Float = (getRotatedBounds() ?: RectF()).height() - 20 + text.y
    override fun setCornerRadius(radius: Float) {
        text.y = radius - ((getRotatedBounds() ?: RectF()).height() - 20)
    }
    override fun getRotation(): Int = text.rotation

    override fun getOpacity2(): Float = text.x
    override fun setRotationAngle(angle: Float) {
        text.x = angle
    }

    /**
     * With no style set, this returns without touching the paint. Bold alone keeps the default
     * typeface and relies on fake bold; italic is synthesised by a -0.25 skew in every case.
     */
    private fun applyStyle(element: app.entity.TextElement, context: Context, paint: TextPaint) {
        val style = element.style ?: return
        val isBold = style and Typeface.BOLD != 0
        val isItalic = style and Typeface.ITALIC != 0
        if (isBold && isItalic) {
            paint.typeface = Typeface.defaultFromStyle(Typeface.BOLD_ITALIC)
        } else {
            paint.typeface = Typeface.DEFAULT
        }
        paint.isFakeBoldText = isBold
        paint.textSkewX = if (isItalic) -0.25f else 0f

        // style 的第 3 位表示下划线
        if (style and 4 != 0) {
            paint.flags = paint.flags or Paint.UNDERLINE_TEXT_FLAG
        } else {
            paint.flags = paint.flags and Paint.UNDERLINE_TEXT_FLAG.inv()
        }

        element.typeface?.let {
            val loadTypeface = TypefaceCache.loadTypeface(context, it)
            // A loaded custom typeface replaces the one chosen above, while the fake bold and skew
            // still apply on top.
            if (loadTypeface != null && loadTypeface != Typeface.DEFAULT) {
                paint.typeface = loadTypeface
            }
        }
    }

    /**
     * Needs a non-null elementView. The width shrinks by twice the converted delta, and x shifts
     * by one delta to keep the centre. A width at or below 0 resets to 10, and at exactly 10 x is
     * left unshifted.
     */
    override fun resizeWidth(deltaDp: Float) {
        text.width -= DensityUtils.scaleFromView(elementView!!, deltaDp * 2)
        if (text.width <= 0) {
            text.width = 10f
        }
        if (text.width > 10) {
            text.x += deltaDp
        }
        text.notifyUpdate()
    }

    /**
     * Resizing height changes the text size instead: the drag is split across the line count and
     * added to the size, since size × (1 + s / size) equals size + s. The result is kept within
     * 1..100.
     */
    override fun resizeHeight(deltaDp: Float) {
        val linesCount = layout?.lineCount ?: 1
        val result = (-deltaDp * 2) / linesCount
        text.textSize *= 1 + DensityUtils.scaleFromView(elementView!!, result) / text.textSize
        if (text.textSize <= 0) {
            text.textSize = 1f
        } else if (text.textSize > 100) {
            text.textSize = 100f
        }
        text.notifyUpdate()
    }

    override fun getOrigin(): PointF {
        return PointF(text.x, text.y)
    }

    /**
     * Centres horizontally on the point; the vertical placement applies the same 20 offset used by
     * getScale.
     */
    override fun setCenter(pointF: PointF) {
        val bounds = getRotatedBounds() ?: RectF()
        text.x = pointF.x - DensityUtils.dpToPxFloat(text.width) / 2
        text.y = pointF.y - (bounds.height() / 2 - 20)
    }

    /**
     * Builds the layout from a copy of the given paint and caches it in layout. The width is
     * returned in pixels as passed to the layout, while the height is converted with pxToDp.
     */
    override fun measureContent(context: Context, paint: Paint): PointF {
        val alignment = when (text.align) {
            Gravity.CENTER_HORIZONTAL -> Layout.Alignment.ALIGN_CENTER
            Gravity.START -> Layout.Alignment.ALIGN_NORMAL
            Gravity.END -> Layout.Alignment.ALIGN_OPPOSITE
            else -> Layout.Alignment.ALIGN_NORMAL
        }
        val width = DensityUtils.dpToPx(context, text.width)
        val renderedText = TextTemplate.render(context, text.text ?: "")
        val staticLayout = StaticLayout(renderedText, TextPaint(paint), width, alignment, 1F, 0F, true)
        layout = staticLayout
        val height = DensityUtils.pxToDp(context, staticLayout.height)
        return PointF(width.toFloat(), height.toFloat())
    }

    override fun moveBy(dx: Float, dy: Float) {
        text.x -= dx
        text.y -= dy
        text.notifyUpdate()
    }

    @SuppressLint("DrawAllocation")
    override fun draw2(canvas: Canvas) {
        val view = elementView ?: return
        prepare(view.context)
        // The returned layout replaces the cached one. The border height uses textHeight, so it
        // includes the author line.
        layout = drawText(canvas, view.textPaint, view.context, text, updateFullRect = true)
        layout?.also { layout ->
            updateBorder(
                text.x,
                text.y,
                layout.width.toFloat(),
                textHeight.toFloat()
            )
        }

        super.draw2(canvas)
    }

    override fun getElementData(): Element2 {
        return text
    }

    override fun getPreviewData(): Element2 {
        val sanitizedAction = text.action?.takeIf { isSpecialAction(parseAction(it)) }
        // Besides keeping only special actions, the copy drops its text element manager and gets
        // its text origin from the DAO by originId, which is null when no origin matches.
        val textElement = text.copy(null, action = sanitizedAction)
        textElement.textElementManager = null
        textElement.textOrigin =
            TextOriginDao().getAllTextOrigins().find { it.id == textElement.originId }
        return textElement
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
        // Canvas rendering needs the text paint; without it nothing is drawn.
        val textImagePaint = textPaint ?: return
        prepare(context)
        drawText(canvas, textImagePaint, context, text, offsetX, offsetY, preview)
    }

    fun drawText(
        canvas: Canvas,
        textPaint: TextPaint,
        context: Context,
        element: app.entity.TextElement,
        offsetX: Float = 0f,
        offsetY: Float = 0f,
        updateFullRect: Boolean = false
    ): StaticLayout {
        // Order matters: rotate, then move to the element's origin, so the layouts draw at 0,0.
        // Both steps are undone in reverse at the end.
        rotateCanvas(canvas, offsetX, offsetY)
        val originX = element.x - offsetX
        val originY = element.y - offsetY
        canvas.translate(originX, originY)


        applyStyle(element, context, textPaint)
        textPaint.textSize = DensityUtils.dpToPx(context, element.textSize).toFloat()
        textPaint.color = element.textColor

        val alignment = when (element.align) {
            Gravity.CENTER_HORIZONTAL -> Layout.Alignment.ALIGN_CENTER
            Gravity.START -> Layout.Alignment.ALIGN_NORMAL
            Gravity.END -> Layout.Alignment.ALIGN_OPPOSITE
            else -> Layout.Alignment.ALIGN_NORMAL
        }

        // Shadow radius comes from the element with zero offset; otherwise it is cleared so a
        // previous element's shadow does not carry over on the shared paint.
        if (element.shadowNonNull > 0) {
            textPaint.setShadowLayer(
                element.shadowNonNull.toFloat(),
                0f,
                0f,
                element.shadowColorNonNull
            )
        } else {
            textPaint.clearShadowLayer()
        }

        val width = DensityUtils.dpToPx(context, element.width)

        val ms = System.currentTimeMillis()
        val staticLayout = StaticLayout(
            TextTemplate.render(context, element.text ?: ""),
            textPaint,
            width,
            alignment,
            1F,
            0F,
            true
        )
        staticLayout.draw(canvas)

        var authorLayout: StaticLayout? = null
        element.author?.also { author ->
            canvas.translate(0F, staticLayout.height.toFloat())

            authorLayout = StaticLayout(
                author,
                textPaint,
                width,
                Layout.Alignment.ALIGN_OPPOSITE,
                1F,
                0F,
                true
            )
            authorLayout?.also { l ->
                l.draw(canvas)
                // 作者名左侧的横线
                val lineEnd = staticLayout.width - textPaint.measureText(author) - textPaint.textSize / 2
                val length = lineEnd - textPaint.textSize * 2
                val h = l.height / 2
                // Stroke width is a sixteenth of the text size, reset to 0 after the line so later
                // fills are not affected.
                textPaint.strokeWidth = (textPaint.textSize / 16)
                val start = if (length > 0) length else 0f
                val end = if (lineEnd > 0) lineEnd else 0f
                canvas.drawLine(start, h.toFloat(), end, h.toFloat(), textPaint)
                textPaint.strokeWidth = 0F
            }
            canvas.translate(0F, -staticLayout.height.toFloat())
        }
        canvas.translate(-originX, -originY)
        // Combined height used for bounds and for the border in draw2.
        textHeight = staticLayout.height + (authorLayout?.height ?: 0)
        if (updateFullRect) {
            updateRotatedBounds(
                originX,
                originY,
                offsetX,
                offsetY,
                staticLayout.width.toFloat(),
                textHeight.toFloat(),
                getRotation().toFloat()
            )
        }
        unrotateCanvas(canvas, offsetX, offsetY)
        // Only the main layout is returned; the author layout is not.
        return staticLayout
    }

    /**
     * A rotation variable, when present, overwrites rotation before each draw.
     */
    override fun prepare(context: Context) {
        text.rotationVariable?.let {
            text.rotation = TextTemplate.resolveInt(context, it)
        }
    }

    override fun copyWithContext(context: Context): ElementView.ElementManager {
        return this
    }

    /**
     * Width is clamped to the view's width, or to 0..1 without a view. Text size is stored as
     * given, without the 1..100 limit applied in resizeHeight. Unknown properties return without
     * resorting or notifying.
     */
    override fun applyText(property: String?, value: Int) {
        when (property) {
            "property_x" -> {
                text.x = value.toFloat()
            }

            "property_y" -> {
                text.y = value.toFloat()
            }

            "property_width" -> {
                text.width = value.coerceIn(0, elementView?.width ?: 1).toFloat()
            }

            "property_text_size" -> {
                text.textSize = value.toFloat()
            }

            else -> return
        }
        elementView?.sortElements()
        text.notifyUpdate()
    }
}
