/*
 * Inflates a progress panel layout and sets up its single item from XML attributes: number format,
 * range, variable type, and a property key picked from a fixed list. The other members forward
 * value, lock and listener calls to the panel's controller. Like its sibling layouts, it takes
 * every touch while disabled.
 */
package me.sysavan.widgetx.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.widget.FrameLayout
import androidx.databinding.DataBindingUtil
import app.progresspanel.ProgressPanel
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.LayoutProgressPanelBinding

class ProgressView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    private var format: String = "%d"
    private var max: Int = 255
    private var min: Int = 0
    private var variableType: Int = -1
    private var propertyKey: String = ""
    private val propertyNames = arrayOf(
        "property_x",
        "property_y",
        "property_alpha",
        "property_rotation",
        "property_radius",
        "property_play_speed",
        "property_col",
        "property_row",
        "property_fake_text_size",
        "property_text_size",
        "property_fake_image_size",
        "property_image_top",
        "property_text_top",
        "property_width",
        "property_height",
        "property_border_width",
        "property_start_padding",
        "property_end_padding",
        "property_top_padding",
        "property_bottom_padding",
        "property_pivot_x",
        "property_pivot_y",
        "property_blur",
        "property_shadow"
    )

    private val binding: LayoutProgressPanelBinding

    /**
     * 是否可用
     */
    var enable: Boolean = true
        get() = field
        set(value) {
            // Disabling locks the controller. The initial true is stored directly, so construction
            // never touches the lock.
            binding.layoutPanel.controller.locked = !value
            field = value
        }

    /**
     * 是否锁定
     */
    var lock: Boolean
        get() = binding.layoutPanel.controller.locked
        set(value) {
            // This changes only the lock, not enable. So enable = false followed by lock = false
            // unlocks the panel while touches are still intercepted.
            binding.layoutPanel.controller.locked = value
        }

    /**
     * 对应的值
     */
    var value: Int
        get() {
            return binding.layoutPanel.value
        }
        set(value) {
            binding.layoutPanel.controller.applyValue(value)
        }

    init {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.ProgressView)
        typedArray.getString(R.styleable.ProgressView_numberFormat)?.let {
            format = it
        }
        max = typedArray.getInt(R.styleable.ProgressView_max, max)
        min = typedArray.getInt(R.styleable.ProgressView_min, min)
        variableType = typedArray.getInt(R.styleable.ProgressView_variableType, variableType)
        // The attribute is one-based: 3 maps to index 2, property_alpha. The default 0 becomes -1
        // and, like any out-of-range value, yields an empty key.
        val index = typedArray.getInt(R.styleable.ProgressView_propertyKey, 0).dec()
        propertyKey = propertyNames.getOrNull(index) ?: ""
        // Recycled once every attribute has been read, because the TypedArray can't be used after
        // this.
        typedArray.recycle()
        // Inflated unattached and then added explicitly, so the layout params come from this view
        // while the add happens below.
        binding = DataBindingUtil.inflate<LayoutProgressPanelBinding>(
            LayoutInflater.from(context),
            R.layout.layout_progress_panel,
            this,
            false
        )
        addView(binding.root)
        // This runs only after binding is set above. min is passed twice, once before max and once
        // after it.
        binding.layoutPanel.addItem(propertyKey, format, min, max, min, variableType)
    }

    /**
     * 添加一个值改变的监听器
     */
    fun addValueListener(listener: ProgressPanel.ValueChangeListener) {
        binding.layoutPanel.controller.addChangeListener(listener)
    }

    /**
     * 添加一个状态监听器
     */
    fun addStateListener(listener: ProgressPanel.ValueCommitListener) {
        binding.layoutPanel.controller.addCommitListener(listener)
    }

    fun reset() {
        // Only drops the panel's listeners; value and lock stay as they are.
        binding.layoutPanel.controller.clearListeners()
    }

    fun removeValueListener(listener: ProgressPanel.ValueChangeListener) {
        binding.layoutPanel.controller.removeChangeListener(listener)
    }

    fun removeStateListener(listener: ProgressPanel.ValueCommitListener) {
        binding.layoutPanel.controller.removeCommitListener(listener)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        // This checks enable, not lock, so a view that is locked but enabled still lets touches
        // through to the panel.
        return if (!enable) {
            true
        } else {
            super.onInterceptTouchEvent(ev)
        }
    }
}
