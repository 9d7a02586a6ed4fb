/*
 * A RelativeLayout whose enable flag decides touch interception: while it is false, the layout
 * takes every touch from its children.
 */
package me.sysavan.widgetx.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.RelativeLayout

class StateRelativeLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {
    private var enabled: Boolean = true
    var enable: Boolean
        get() = enabled
        set(value) {
            enabled = value
        }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        // It never defers to the base class, and no alpha change shows the state.
        return !enabled
    }
}
