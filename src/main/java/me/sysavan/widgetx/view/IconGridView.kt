/*
 * Draws a grid of up to three by three app icons for the package names in selectPackages. onDraw
 * starts a background load on Dispatchers.IO only when nothing is loading, drawables is empty and
 * the package list differs from the last attempt. loadIcons appends the icons and posts an
 * invalidate so the next draw shows them. Fewer than five packages use two columns of half-width
 * cells, more use three columns of third-width cells, and gray rounded outlines stand in while no
 * icon is loaded.
 */
package me.sysavan.widgetx.view

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import app.io.DensityUtils
import kotlinx.coroutines.Dispatchers

class IconGridView : View {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val packageManager: PackageManager

    var selectPackages = ArrayList<String>()
    var drawables = ArrayList<Drawable>()
    private var loading = false
    /**
     * Copy of the list last sent to loading, so a list whose icons all failed is not retried on
     * every draw.
     */
    private var attemptedPackages: List<String>? = null

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defAttrsStyle: Int
    ) : super(context, attrs, defAttrsStyle) {
        packageManager = context.packageManager
    }

    private val drawHeight: Int
        get() = height
    private val drawWidth: Int
        get() = width

    private fun loadIcons() {
        // Loops over a copy of selectPackages and tries only the first nine; a package whose icon
        // fails is skipped, so drawables can be shorter than the list and its indexes shift.
        for (index in ArrayList(selectPackages).withIndex()) {
            if (index.index < 9) {
                try {
                    val applicationInfo = packageManager.getApplicationInfo(index.value, 0)
                    val drawable = applicationInfo.loadIcon(packageManager)
                    drawables.add(drawable)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        // Loading finishes in one pass, so the next onDraw does not dispatch again for the same
        // packages, even when no icon could be loaded.
        postInvalidate()
        loading = false
    }

    fun drawItem(
        paddingLeft: Float,
        index: Int,
        cell: Float,
        gTop: Float,
        column: Int,
        canvas: Canvas
    ) {
        if (drawables.isEmpty()) {
            // With column 3 and index 4, the cell sits at left = cell + paddingLeft and top = cell
            // + gTop.
            val left = index % column * cell + paddingLeft
            val top = index / column * cell + gTop
            paint.color = Color.GRAY
            paint.style = Paint.Style.STROKE
            canvas.drawRoundRect(
                left + cornerRadius,
                top + cornerRadius,
                left + cell - cornerRadius,
                top + cell - cornerRadius,
                cornerRadius,
                cornerRadius,
                paint
            )
        } else {
            val drawable = drawables.getOrNull(index) ?: return
            val left = index % column * cell + paddingLeft
            val top = index / column * cell + gTop
            drawable.setBounds(
                0,
                0,
                cell.toInt(),
                cell.toInt()
            ) // set canvas on top of drawable and reset
            // Bounds start at the origin, so the canvas moves to the cell and back again for the
            // next item.
            canvas.translate(left, top)
            drawable.draw(canvas)
            canvas.translate(-left, -top)
        }
    }

    fun startLoading() {
        executor.dispatch(
            Dispatchers.IO
        ) { this.loadIcons() }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (!loading && !selectPackages.isEmpty() && drawables.isEmpty() &&
            selectPackages != attemptedPackages
        ) {
            attemptedPackages = ArrayList(selectPackages)
            startLoading()
            loading = true
        }
        if (null == canvas) {
            return
        }
        if (selectPackages.size < 5) {
            val itemCelling = drawWidth / 2f
            val paddingLeft = (width - drawWidth) / 2f
            // Centers the rows vertically: 3 packages give (3 - 1) / 2 + 1 = 2 rows, so the grid
            // starts one cell above the middle.
            val gTop = drawHeight / 2f - ((selectPackages.size - 1) / 2 + 1) * itemCelling / 2
            for (i in selectPackages.indices) {
                drawItem(paddingLeft, i, itemCelling, gTop, 2, canvas)
            }
        } else {
            val itemCelling = drawWidth / 3f
            val paddingLeft = (width - drawWidth) / 2f
            val column = selectPackages.size.coerceAtMost(9)
            val gTop = drawHeight / 2f - ((column - 1) / 3 + 1) * itemCelling / 2
            for (i in selectPackages.indices) {
                drawItem(paddingLeft, i, itemCelling, gTop, 3, canvas)
            }
        }
    }

    companion object {
        private val executor = Dispatchers.IO
        /**
         * Serves both as the inset on each side of a placeholder cell and as its corner radius.
         */
        private val cornerRadius = DensityUtils.dp(8).toFloat()
    }
}
