/*
 * Edits a list of graphic elements on a canvas: each Element2 is wrapped in an ElementManager that
 * draws itself, answers hit tests and moves or resizes itself. The list is kept sorted by each
 * element's data index, so later entries, with higher indexes, are drawn on top and win taps.
 * Touches go through a GestureDetector: a single tap selects the topmost element hit, or reports a
 * click if it is already selected, and a scroll that starts on the selected element resizes or
 * moves it. onDraw stacks the dashed widget frame, the border supplied by the callback, the
 * elements, and then an optional center crosshair and dashed reference lines.
 */
package me.sysavan.widgetx.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.text.TextPaint
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.annotation.MainThread
import androidx.annotation.WorkerThread
import app.entity.Element2
import app.model.WidgetSize
import kotlin.math.max

class ElementView(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : View(context, attrs, defStyleAttr) {

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context) : this(context, null, 0)

    /**
     * The view itself uses only drawing, data access, hit testing, move and resize, delta scaling
     * and onTouchUp from this contract.
     */
    interface ElementManager {
        /** 绘制 **/
        fun draw2(canvas: Canvas)

        /** 返回图元关联数据 **/
        fun getElementData(): Element2

        /** 返回图元预览页关联数据 **/
        fun getPreviewData(): Element2

        /** 返回中心点 **/
        fun getCenter(): PointF

        /** 返回本地坐标原点 **/
        fun getOrigin(): PointF

        /** 返回包围盒 **/
        fun getBoundingRect(): RectF?

        /** 返回裁剪区域 **/
        fun getClipRect(): RectF?

        /** 移动 **/
        fun moveBy(dx: Float, dy: Float)

        fun setCenter(point: PointF)

        fun setScale(scale: Float)

        fun getScale(): Float

        /** 拉伸操作 **/
        fun resizeWidth(deltaX: Float)

        fun resizeHeight(deltaY: Float)

        /** 触控处理 **/
        fun hitTest(x: Float, y: Float): Boolean

        fun hitTestHandle(x: Float, y: Float): Boolean

        fun hitTestEdge(x: Float, y: Float): Boolean

        fun hitTestBody(x: Float, y: Float): Boolean

        fun onTouchUp()

        fun toLocalPoint(x: Float, y: Float): PointF

        fun scaledDeltaX(deltaX: Float, deltaY: Float): Float

        fun scaledDeltaY(deltaX: Float, deltaY: Float): Float

        /** 返回不透明度 **/
        fun getOpacity2(): Float

        /**
         * 准备操作
         */
        fun prepare(context: Context)

        /**
         * 应用不透明度
         */
        fun setOpacity(opacity: Float)

        /**
         * 深拷贝
         */
        @WorkerThread
        fun copyWithContext(context: Context): ElementManager

        /**
         * 设置文字
         */
        fun applyText(text: String?, maxLine: Int)

        /**
         * 设置圆角
         */
        fun setCornerRadius(radius: Float)

        /**
         * 设置旋转角度
         */
        fun setRotationAngle(angle: Float)

        /**
         * 绘制图元
         *
         * @param context 上下文
         * @param canvas 画布
         * @param textPaint 文字画笔
         * @param picturePaint 图片画笔
         * @param padL 左内边距
         * @param padT 上内边距
         * @param selected 是否被选中
         */
        fun drawElement(
            context: Context,
            canvas: Canvas, textPaint: TextPaint?, picturePaint: Paint?,
            padL: Float, padT: Float, selected: Boolean = false
        )

        /**
         * 测量图元
         *
         * @param context 上下文
         * @param picturePaint 画笔
         * @return 图元尺寸
         */
        fun measureContent(context: Context, picturePaint: Paint): PointF

        /**
         * 获取图标
         */
        fun getIcon(context: Context): Drawable

        /**
         * 判断是否可见
         */
        fun isVisible(): Boolean

        fun getWidth2(): Float

        fun getHeight2(): Float
    }

    val textPaint = TextPaint().apply {
        isAntiAlias = true
    }

    val picturePaint = Paint().apply {
        isAntiAlias = true
    }

    /**
     * Its style and stroke width are set again in onDraw before each use, and its color can be
     * changed through setBorderElementColor.
     */
    val borderPaint = Paint().apply {
        isAntiAlias = true
        color = Color.BLACK
    }

    /**
     * Shared by the center crosshair and the reference lines; onDraw resets stroke width and path
     * effect before each, because the two settings differ.
     */
    val refPaint = Paint().apply {
        isAntiAlias = true
        color = Color.parseColor("#ff4aff")
    }

    /**
     * 虚线画笔
     */
    private val rectPaint by lazy {
        // 20 px dashes with 20 px gaps outline the widget frame in drawWidgetRect.
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.GRAY
            style = Paint.Style.STROKE
            pathEffect = DashPathEffect(floatArrayOf(20f, 20f), 0f)
        }
    }

    /**
     * The shorter 5 px pattern is applied to refPaint only while the reference lines are drawn.
     */
    private val dashPathEffect = DashPathEffect(floatArrayOf(5f, 5f), 0f)

    /**
     * Kept in ascending index order by sortElements, which fixes both the drawing order and which
     * element is on top.
     */
    val elements = ArrayList<ElementManager>()

    /**
     * Y positions in view pixels, each drawn across the full width.
     */
    val horRefLines = ArrayList<Float>()

    /**
     * X positions in view pixels, each drawn across the full height.
     */
    val verRefLines = ArrayList<Float>()

    var selectedElement: ElementManager? = null

    private val gestureListener = object : GestureDetector.SimpleOnGestureListener() {
        override fun onScroll(
            e1: MotionEvent?,
            e2: MotionEvent,
            distanceX: Float,
            distanceY: Float
        ): Boolean {
            // e1 is the down event of the gesture; without it there is no starting point to
            // classify the drag.
            if (e1 == null) return false
            if (e2 == null) return false
            val element = selectedElement
            if (element == null) return false
            // The hit tests use the down position, not the current one, so the kind of drag is
            // fixed when it starts. A handle hit takes priority over an edge, and an edge over the
            // body. The scroll distances are the previous position minus the current one and are
            // passed to the element to scale.
            return when {
                element.hitTestHandle(e1.x, e1.y) -> {
                    element.resizeWidth(
                        element.scaledDeltaX(distanceX, distanceY)
                    )
                    // sortElements also invalidates, which redraws the changed element.
                    sortElements()
                    true
                }
                element.hitTestEdge(e1.x, e1.y) -> {
                    element.resizeHeight(
                        element.scaledDeltaY(distanceX, distanceY)
                    )
                    sortElements()
                    true
                }
                element.hitTestBody(e1.x, e1.y) -> {
                    element.moveBy(
                        element.scaledDeltaX(distanceX, distanceY),
                        element.scaledDeltaY(distanceX, distanceY)
                    )
                    sortElements()
                    true
                }
                else -> {
                    false
                }
            }
        }

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            // Among all elements under the tap, the one with the highest index is the topmost; the
            // result is null when nothing is hit.
            val element = elements
                .filter { it.hitTest(e.x, e.y) }
                .maxByOrNull { it.getElementData().index() }
            // Tapping the selected element again reports a click. Tapping empty space while
            // something is selected clears the selection and sends null. Tapping empty space with
            // nothing selected does nothing.
            if (element == selectedElement) {
                if (element != null) {
                    callback?.onElementClicked(element.getElementData())
                }
            } else {
                selectedElement = element
                callback?.onElementSelected(selectedElement?.getElementData())
                sortElements()
            }
            return true
        }

    }

    private var touchEnabled: Boolean = true

    private val gestureDetector = GestureDetector(context, gestureListener)

    var needDrawWidgetRect = true

    private val widgetRect = Rect()

    var widgetBorderGetter: (() -> RectF)? = null

    var callback: Callback? = null

    interface Callback {
        fun onElementSelected(element: Element2?)
        fun onElementClicked(element: Element2?)
        fun getBorderRect(): WidgetSize?
    }

    /**
     * postInvalidate lets this flag be set from any thread.
     */
    var drawRefLines: Boolean = false
        set(value) {
            field = value
            postInvalidate()
        }

    var drawCenterPoint: Boolean = false
        set(value) {
            field = value
            postInvalidate()
        }

    fun addElement(element: Element2) {
        // The new element becomes the selection, and listeners are told. addElements below does
        // neither.
        elements.add(element.createManager(this).also { selectedElement = it })
        sortElements()
        callback?.onElementSelected(selectedElement?.getElementData())
    }

    fun addElements(elements: Collection<Element2>) {
        this.elements.addAll(elements.map { it.createManager(this) })
        sortElements()
    }

    @MainThread
    fun sortElements() {
        elements.sortBy {
            it.getElementData().index()
        }
        invalidate()
    }

    fun addHorRefLine(y: Float) {
        horRefLines.add(y)
        postInvalidate()
    }

    fun addVerRefLine(x: Float) {
        verRefLines.add(x)
        postInvalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas ?: return
        drawWidgetRect(canvas)
        // The border comes from the callback on every frame, drawn with a 5 px stroke and 3 px
        // corner radius.
        callback?.getBorderRect()?.let {
            borderPaint.style = Paint.Style.STROKE
            borderPaint.strokeWidth = 5f
            canvas.drawRoundRect(it.size, 3f, 3f, borderPaint)
        }
        elements.forEach {
            it.draw2(canvas)
        }
        if (drawCenterPoint) {
            refPaint.strokeWidth = 3f
            refPaint.pathEffect = null
            // The crosshair is a 5 px radius dot with two 20 px lines crossed at the view's
            // center.
            val centerX = width / 2f
            val centerY = height / 2f
            val length = 10f
            val pointSize = 5f
            canvas.drawCircle(centerX, centerY, pointSize, refPaint)
            canvas.drawLine(centerX, centerY - length, centerX, centerY + length, refPaint)
            canvas.drawLine(centerX - length, centerY, centerX + length, centerY, refPaint)
        }

        if (drawRefLines) {
            refPaint.strokeWidth = 1f
            refPaint.pathEffect = dashPathEffect
            horRefLines.forEach {
                canvas.drawLine(0f, it, width.toFloat(), it, refPaint)
            }
            verRefLines.forEach {
                canvas.drawLine(it, 0f, it, height.toFloat(), refPaint)
            }
        }
    }


    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Even when touch is disabled the event is consumed, since true is returned below. On
        // ACTION_UP the selected element is told before the detector sees the event.
        if (touchEnabled) {
            if (event.action == MotionEvent.ACTION_UP)
                selectedElement?.onTouchUp()
            gestureDetector.onTouchEvent(event)
        }
        return true
    }

    fun findElement(element: Element2): ElementManager? {
        // Matches by Element2 equality, whereas removeElements matches by uniqueId.
        return elements.find { it.getElementData() == element }
    }

    fun getTouchEnabled(): Boolean {
        return touchEnabled
    }

    fun removeHorRefLine(index: Int) {
        // An index at or past the end is ignored.
        if (index < horRefLines.size) {
            horRefLines.removeAt(index)
            postInvalidate()
        }
    }

    fun removeVerRefLine(index: Int) {
        if (index < verRefLines.size) {
            verRefLines.removeAt(index)
            postInvalidate()
        }
    }

    fun removeElement(element: Element2) {
        findElement(element)?.let {
            elements.remove(it)
            sortElements()
        }
    }

    fun removeElements(elements: List<Element2>) {
        // A set of ids makes each lookup cheap and folds duplicate entries in the argument into
        // one.
        val uniqueIds = elements
            .map { it.uniqueId }
            .toSet()
        val elementList = this.elements
            .filter { it.getElementData().uniqueId in uniqueIds }
        this.elements.removeAll(elementList)
        sortElements()
    }

    fun selectElement(element: Element2?) {
        // A null or unknown element clears the selection, and no callback is fired here.
        selectedElement = elements.find { it.getElementData() == element }
        sortElements()
    }

    fun getElementCount() = elements.size

    fun clearElements() {
        elements.clear()
    }

    fun setBorderElementColor(color: Int) {
        borderPaint.color = color
    }

    fun setTouchEnabled(touchEnabled: Boolean) {
        this.touchEnabled = touchEnabled
    }

    fun setWidgetRect(widgetRect: Rect) {
        // Rect.set copies the values, so later changes to the caller's Rect do not move the frame.
        this.widgetRect.set(widgetRect)
        postInvalidate()
    }

    fun setHorRefLines(lines: List<Float>) {
        horRefLines.clear()
        horRefLines.addAll(lines)
        postInvalidate()
    }

    fun setVerRefLines(lines: List<Float>) {
        verRefLines.clear()
        verRefLines.addAll(lines)
        postInvalidate()
    }

    /**
     * The frame is scaled down to fit with a 20 px margin and centered, never enlarged. For
     * example, a 1000x500 rect on an 800x600 canvas gives ratios 1020/800 = 1.275 and 520/600 =
     * 0.867, so scale = 1/1.275 ≈ 0.784. The offsets are (1020 − 1000) / 2 × 0.784 ≈ 8 and (765 −
     * 500) / 2 × 0.784 ≈ 104. The result is a 784x392 frame at 8,104, which is centered when the
     * rect's left and top are 0.
     */
    fun drawWidgetRect(canvas: Canvas) {
        if (needDrawWidgetRect) {
            widgetRect.takeIf {
                !it.isEmpty
            }?.let { rect ->
                val wl = rect.width() + 20
                val hl = rect.height() + 20
                val wr = 1f * wl / canvas.width
                val hr = 1f * hl / canvas.height
                val maxValue = max(wr, hr)
                // When the frame plus margin already fits, maxValue is at most 1 and the scale
                // stays at 1.
                val scale = if (maxValue > 1) 1 / maxValue else 1f
                val dl = canvas.width / scale
                val dt = canvas.height / scale
                val scaledDl = (dl - rect.width()) / 2f * scale
                val scaledDt = (dt - rect.height()) / 2f * scale
                // Saving and restoring keeps the translate and scale from affecting anything drawn
                // after the frame in onDraw.
                val save = canvas.save()
                canvas.translate(scaledDl, scaledDt)
                canvas.scale(scale, scale)
                canvas.drawRect(rect, rectPaint)
                canvas.restoreToCount(save)
            }
        }
    }

    companion object {

        const val DEFAULT_PADDING_X = 20f

        const val DEFAULT_PADDING_Y = 20f
    }
}
