/*
 * Lets a scrollable child inside a ViewPager2 keep a drag along the pager's axis until the child
 * reaches its edge. Each intercept pass finds the nearest ViewPager2 ancestor and stores the down
 * position. On moves it toggles requestDisallowInterceptTouchEvent on its parent, which ViewGroup
 * passes up the chain to the pager.
 */
package me.sysavan.widgetx.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import androidx.viewpager2.widget.ViewPager2
import kotlin.math.abs
import kotlin.math.sign

internal class NestedScrollableHost @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) :
    FrameLayout(context, attrs) {

    private var touchSlop = 0

    init {
        touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    }

    private var downX = 0f
    private var downY = 0f

    fun canChildScroll(orientation: Int, delta: Float): Boolean {
        // A positive drag delta moves content toward smaller scroll offsets, so the sign is
        // flipped: dragging right by 30 checks canScrollHorizontally(-1).
        val direction = -delta.sign.toInt()
        return when (orientation) {
            // 0 and 1 are the ViewPager2 horizontal and vertical constants, and with no child the
            // answer is false.
            0 -> getChild()?.canScrollHorizontally(direction) ?: false
            1 -> getChild()?.canScrollVertically(direction) ?: false
            else -> throw IllegalArgumentException()
        }
    }

    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        updateParentIntercept(e)
        return super.onInterceptTouchEvent(e)
    }

    fun updateParentIntercept(ev: MotionEvent) {
        // With no ViewPager2 ancestor, or a child that can't scroll either way on the pager's
        // axis, interception is left untouched.
        val orientation = getParentViewPager()?.orientation ?: return
        if (!(canChildScroll(orientation, -1f)
                    || canChildScroll(orientation, 1f))
        ) {
            return
        }
        if (ev.action == MotionEvent.ACTION_DOWN) {
            downX = ev.x
            downY = ev.y
            // Blocking at down gives the start of every gesture to the child until a move decides.
            parent.requestDisallowInterceptTouchEvent(true)
        } else if (ev.action == MotionEvent.ACTION_MOVE) {
            val dx = ev.x - downX
            val dy = ev.y - downY
            val isVpHorizontal = orientation == ViewPager2.ORIENTATION_HORIZONTAL
            // The pager's axis counts half. With a horizontal pager, dx 30 and dy 20 give 15
            // against 20, so the drag reads as vertical.
            val scaledDx = abs(dx) * if (isVpHorizontal) 0.5f else 1f
            val scaledDy = abs(dy) * if (isVpHorizontal) 1f else 0.5f
            if (scaledDx > touchSlop || scaledDy > touchSlop) {
                if (isVpHorizontal == (scaledDy > scaledDx)) {
                    // 垂直距离过大，离开
                    parent.requestDisallowInterceptTouchEvent(false)
                } else {
                    // 想水平移动但没到头
                    parent.requestDisallowInterceptTouchEvent(
                        canChildScroll(
                            orientation,
                            if (isVpHorizontal) dx else dy
                        )
                    )
                }
            }
        }
    }

    private fun getParentViewPager(): ViewPager2? {
        var v: View? = parent as? View
        // The walk stops at a ViewPager2 or at the first parent that is not a View, and in that
        // case returns null.
        while (v != null && v !is ViewPager2) {
            v = v.parent as? View
        }
        return (v as? ViewPager2)
    }

    private fun getChild(): View? {
        return if (childCount > 0) getChildAt(0) else null
    }
}
