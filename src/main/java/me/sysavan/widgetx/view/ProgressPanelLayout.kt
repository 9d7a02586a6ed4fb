/*
 * Hosts a single ProgressPanel that is created on first use. Its enable switch dims the layout to
 * 20% opacity and stops touches from reaching its children.
 */
package me.sysavan.widgetx.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.RelativeLayout
import androidx.annotation.StringRes
import app.progresspanel.ProgressPanel

class ProgressPanelLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {
    private var enabled = true
    var enable: Boolean
        get() = enabled
        set(value) {
            alpha = if (value) 1f else .2f
            enabled = value
        }

    /**
     * Reading controller or value before the first addItem throws, because this lateinit field is
     * set only there.
     */
    private lateinit var progressPanelController: ProgressPanel
    val controller: ProgressPanel
        get() = progressPanelController
    val value: Int
        get() = progressPanelController.value

    fun addItemFromResource(
        key: String,
        @StringRes label: Int,
        value: Int,
        max: Int = 100,
        min: Int = 0,
        variableType: Int = -1,
        step: Int = 1
    ): ProgressPanel {
        return addItem(key, resources.getString(label), value, max, min, variableType, step)
    }

    fun addItem(
        key: String,
        label: String,
        value: Int,
        max: Int = 100,
        min: Int = 0,
        variableType: Int = -1,
        step: Int = 1
    ): ProgressPanel {
        // Only the first call creates the panel with its key. Later calls rebind the label and
        // range on the same panel and ignore key.
        return if (!this::progressPanelController.isInitialized) {
            progressPanelController = ProgressPanel.create(this, key)
            progressPanelController.bind(label, value, max, min, variableType, step)
        } else {
            progressPanelController.bind(label, value, max, min, variableType, step)
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        // While disabled, every touch is intercepted, so children never see it.
        return if (!enabled) {
            true
        } else {
            super.onInterceptTouchEvent(ev)
        }
    }
}
