/*
 * Wraps a bound layout into a slider panel for one integer. The SeekBar stores the value as
 * progress offset by minValue. Buttons, typed input, drops, popup entries and undo all go through
 * applyValue, which clamps to the range and does nothing while disabled or locked. Change
 * listeners hear every progress move, and notifyCommitted tells both lists about finished edits.
 * Gestures on tvValue pick the action: a single tap opens an edit dialog, a double tap opens a
 * clipboard popup, and a long press starts a drag labelled with key. Listeners are installed only
 * by bind.
 */
package app.progresspanel

import android.content.ClipData
import android.content.ClipDescription
import android.graphics.Canvas
import android.graphics.Point
import android.view.DragEvent
import android.view.GestureDetector
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.SeekBar
import androidx.core.view.GestureDetectorCompat
import androidx.core.view.ViewCompat
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.FragmentManager
import app.popup.BasePopup
import app.popup.PopupFactory
import app.prefs.getStringList
import app.prefs.putStringList
import app.util.FeedbackHelper
import app.util.selectIfTrue
import app.view.gone
import app.view.visible
import app.widget.dialog.DialogHelper
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.LayoutProgressPanelBinding
import me.sysavan.widgetx.databinding.PopupProgressPanelBinding
import me.sysavan.widgetx.widget.element.fragments.QuickVariableDialogFragment
import java.util.Stack
import kotlin.math.abs

/**
 * 滚动条面板，用于调整int类型的值，可以支持单击快速编辑，长按拖拽，双击记录功能
 *
 */
class ProgressPanel(val binding: LayoutProgressPanelBinding, val key: String) : View.OnClickListener,
    SeekBar.OnSeekBarChangeListener, View.OnTouchListener {
    /**
     * While this is null the edit dialog gets type -1 and the variable-editor branch returns
     * early.
     */
    var fragmentProvider: FragmentProvider? = null
    private var minValue: Int = 0
    private var maxValue: Int = 100
    /**
     * This is the undo baseline. While it is Int.MIN_VALUE the lastProgress > minValue test in
     * recordUndo fails, so the first bind pushes nothing.
     */
    var lastProgress = Int.MIN_VALUE
    var variableType = -1
    // How far the - and + buttons move the value.
    var step = 1
    /**
     * Once set, this key is shown in tvValue in place of the number and is passed to every
     * listener callback.
     */
    var currentKey: String? = null
    /**
     * Only the lock button calls this; lockWithKey and the variable picker change locked without
     * it.
     */
    var lockListener: LockListener? = null
    private val changeListeners = arrayListOf<ValueChangeListener>()
    private val commitListeners = arrayListOf<ValueCommitListener>()
    /**
     * Only onTouch for tvValue feeds this detector. onDown returns true so the touch stream is
     * claimed and taps, double taps and long presses can be told apart.
     */
    private val gestureDetector: GestureDetectorCompat =
        GestureDetectorCompat(binding.root.context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onDown(e: MotionEvent): Boolean {
                return true
            }

            override fun onDoubleTap(e: MotionEvent): Boolean {
                val pop = PopupFactory.create(binding.tvValue.context, R.layout.popup_progress_panel) { view, pop ->
                    bindPopup(view, pop)
                }
                pop.showAsDropDownOverlap(binding.tvValue)
                return true
            }

            override fun onLongPress(e: MotionEvent) {
                // 开始拖拽
                val clipData = ClipData(key, arrayOf(ClipDescription.MIMETYPE_TEXT_PLAIN), ClipData.Item(value.toString()))
                ViewCompat.startDragAndDrop(binding.tvValue, clipData, ProgressDragShadowBuilder(binding.tvValue), null, 0)
                binding.tvValue.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING)
            }

            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                // 单击进入内容编辑
                val variableType = if (fragmentProvider == null) -1 else variableType
                DialogHelper.showValueEditDialog(
                    binding.root.context,
                    binding.tvLabel.text.toString(),
                    value,
                    variableType
                ) { value, openEditor ->
                    if (openEditor) {
                        val fp = fragmentProvider ?: return@showValueEditDialog
                        QuickVariableDialogFragment
                            .newInstance(intArrayOf(variableType), true) {
                                // The picker result replaces the number with the key, locks the
                                // panel only if a key was picked, and tells listeners about the
                                // new key.
                                currentKey = it
                                binding.tvValue.text = currentKey
                                locked = currentKey != null
                                notifyKeyChanged(currentKey)
                            }
                            .show(fp.provideFragmentManager(), null)
                    } else {
                        applyValue(value)
                        // Listeners get currentValue read back after applyValue, which may have
                        // clamped or ignored the input.
                        notifyCommitted(currentValue)
                    }
                }
                return super.onSingleTapConfirmed(e)
            }

        })
    /**
     * Holds earlier values pushed by recordUndo, and undo pops the latest one. The field is public
     * and mutable.
     */
    var undoStack: Stack<Int> = Stack()


    init {
        binding.setController(this)
        // The whole root accepts drops, not only the value text.
        binding.root.setOnDragListener { _, event ->
            handleDrag(this, event)
        }
    }

    /**
     * Min is set before max so the seek bar range is rebuilt from the new min. The value is
     * applied last so it is clamped to the final range, e.g. value 150 with max 100 shows 100,
     * unless the panel is disabled or locked.
     */
    fun bind(
        label: String,
        value: Int,
        max: Int = 100,
        min: Int = 0,
        variableType: Int = -1,
        step: Int = 1
    ): ProgressPanel {
        binding.tvLabel.text = label
        this.step = step
        setMin(min)
        setMax(max)
        applyValue(value)
        this.variableType = variableType
        recordUndo()
        // The baseline is reset to the bound value whether or not recordUndo pushed anything.
        lastProgress = value
        binding.ibUndo.isEnabled = !undoStack.isEmpty()
        // The undo button is shown at half opacity while the stack is empty. undo and clearUndo
        // follow the same rule.
        binding.ibUndo.alpha = selectIfTrue(!undoStack.isEmpty(), 1f, 0.5f)
        binding.ibReduce.setOnClickListener(this)
        binding.ibIncrease.setOnClickListener(this)
        binding.ibLock.setOnClickListener(this)
        binding.ibUndo.setOnClickListener(this)
        binding.seekBar.setOnSeekBarChangeListener(this)
        binding.tvValue.setOnTouchListener(this)
        // Each bind gives the seek bar a newly generated id, so panels built from the same layout
        // do not share it.
        binding.seekBar.id = View.generateViewId()
        return this
    }

    /**
     * Both flags are combined here, so setting enabled to true leaves a locked panel's controls
     * off.
     */
    var enabled = true
        set(value) {
            binding.ibIncrease.isEnabled = value && !locked
            binding.ibReduce.isEnabled = value && !locked
            binding.seekBar.isEnabled = value && !locked
            field = value
        }
    /**
     * While the panel is disabled, this setter only stores the flag and leaves the controls and
     * the lock icon unchanged.
     */
    var locked = false
        set(value) {
            field = value
            if (!enabled) {
                return
            }
            binding.ibIncrease.isEnabled = !value
            binding.ibReduce.isEnabled = !value
            binding.seekBar.isEnabled = !value
            binding.ibLock.setImageResource(if (value) R.drawable.ic_outline_lock_18 else R.drawable.ic_outline_lock_open_18)
        }
    val max:Int get()  = maxValue

    val min:Int get() =minValue

    val value
        get() = binding.seekBar.progress + minValue

    val currentValue
        get() = value

    private fun setupButton(btn: Button, text: String?, listener: View.OnClickListener) {
        // An empty slot hides its button.
        if (text == null) {
            gone(btn)
        } else {
            visible(btn)
            btn.text = text
            btn.setOnClickListener(listener)
        }
    }

    private fun bindPopup(view: View, pop: BasePopup) {
        // If the view cannot be bound, nothing is wired.
        val popupBinding = DataBindingUtil.bind<PopupProgressPanelBinding>(view) ?: return
        // Up to five strings are stored under key through prefs, and they fill btn_0 to btn_4.
        val clipboard = getStringList(key)
        val listener = View.OnClickListener {
            when (it.id) {
                R.id.btn_0 -> selectPopupValue(clipboard, 0)
                R.id.btn_1 -> selectPopupValue(clipboard, 1)
                R.id.btn_2 -> selectPopupValue(clipboard, 2)
                R.id.btn_3 -> selectPopupValue(clipboard, 3)
                R.id.btn_4 -> selectPopupValue(clipboard, 4)
            }
            pop.dismiss()
        }
        setupButton(popupBinding.btn0, clipboard.getOrNull(0), listener)
        setupButton(popupBinding.btn1, clipboard.getOrNull( 1), listener)
        setupButton(popupBinding.btn2, clipboard.getOrNull(2), listener)
        setupButton(popupBinding.btn3, clipboard.getOrNull( 3), listener)
        setupButton(popupBinding.btn4, clipboard.getOrNull(4), listener)
        // 把当前数值记录到列表最前面，并作为快捷粘贴的数值
        popupBinding.btnCopy.setOnClickListener {
            // A value already in the list is not moved. Otherwise it goes first and the list is
            // cut to five, e.g. [3,7,9,12,20] with 5 becomes [5,3,7,9,12].
            if (!clipboard.contains(value.toString())) {
                val newValues = arrayListOf(value.toString())
                    .plus(clipboard)
                    .let {
                        if (it.size > 5) it.subList(0, 5) else it
                    }
                putStringList(key, newValues)
            }
            // This value is shared through the companion, so paste in any panel offers it next.
            clipboardValue = value
            pop.dismiss()
        }

        // Paste stays disabled while clipboardValue is negative, including its initial -1.
        if (clipboardValue > -1) {
            popupBinding.btnPaste.text = binding.root.resources.getString(R.string.paste_xx, clipboardValue.toString())
            popupBinding.btnPaste.isEnabled = true
            popupBinding.btnPaste.setOnClickListener {
                applyValue(clipboardValue)
                notifyCommitted(currentValue)
                pop.dismiss()
            }
        } else {
            popupBinding.btnPaste.isEnabled = false
        }

    }

    /**
     * Change listeners hear the value before commit listeners, both with fromUser true.
     */
    fun notifyCommitted(value: Int) {
        changeListeners.forEach {
            it.onValueChanged(value, currentKey, true)
        }
        commitListeners.forEach {
            it.onValueCommitted(value, currentKey, true)
        }
    }

    /**
     * This does the same two passes as notifyCommitted, but with the new key, so a key switch
     * reaches listeners as a committed edit.
     */
    fun notifyKeyChanged(newKey: String?) {
        changeListeners.forEach {
            it.onValueChanged(value, newKey, true)
        }
        commitListeners.forEach {
            it.onValueCommitted(value, newKey, true)
        }
    }

    fun removeChangeListener(listener: ValueChangeListener) {
        // addChangeListener allows duplicates, so this loops until every copy is gone.
        while (changeListeners.contains(listener)) {
            changeListeners.remove(listener)
        }
    }

    fun removeCommitListener(listener: ValueCommitListener) {
        // Only the first matching entry is removed.
        commitListeners.remove(listener)
    }


    /**
     * The shown number is kept when the offset moves: with value 40, setMin(10) sets progress 30.
     * The listener is detached so the rebuild does not reach change listeners.
     */
    fun setMin(min: Int) {
        val current = value
        minValue = min
        binding.seekBar.setOnSeekBarChangeListener(null)
        binding.seekBar.max = maxValue - minValue
        binding.seekBar.progress = maxOf(current - minValue, 0)
        binding.seekBar.setOnSeekBarChangeListener(this)
        applyValue(current)
    }

    fun setMax(max: Int) {
        // maxValue is stored last, so this applyValue still clamps against the old upper bound.
        if (value > max) {
            applyValue(max)
        }
        binding.seekBar.max = max - minValue
        maxValue = max
    }

    fun updateValue(value: Int) = applyValue(value).also {
        // An undo entry is considered only for jumps of more than 100 from lastProgress.
        if (abs(value - lastProgress) >100) {
            recordUndo()
        }
    }

    /**
     * This does nothing while disabled or locked and clamps to minValue..maxValue, e.g. 130 with
     * range 0..100 gives 100. Progress is set with the listener detached, so no listener hears it
     * and callers notify on their own.
     */
    fun applyValue(value: Int) {
        if (!enabled) {
            return
        }
        if (locked) {
            return
        }
        val newValue = when {
            value < minValue -> minValue
            value > maxValue -> maxValue
            else -> value
        }
        binding.seekBar.setOnSeekBarChangeListener(null)
        binding.seekBar.progress = maxOf(newValue - minValue, 0)
        binding.seekBar.setOnSeekBarChangeListener(this)
        // The text is written directly because onProgressChanged does not run while the listener
        // is detached.
        binding.tvValue.text = newValue.toString()
    }

    private fun selectPopupValue(clipboard: List<String>, index: Int) {
        // A missing slot or a non-integer string leaves the value unchanged and notifies nobody.
        val newValue = clipboard.getOrNull( index)?.toIntOrNull() ?: return
        applyValue(newValue)
        notifyCommitted(newValue)
    }

    /**
     * Restores the latest pushed value, makes it the new baseline, and commits it to listeners.
     */
    fun undo() {
        if (!enabled) {
            return
        }
        if (locked) {
            return
        }
        if (undoStack.isEmpty()) {
            return
        }
        applyValue(undoStack.pop())
        lastProgress = value
        notifyCommitted(currentValue)
        binding.ibUndo.isEnabled = !undoStack.isEmpty()
        binding.ibUndo.alpha = selectIfTrue(!undoStack.isEmpty(), 1f, 0.5f)
    }

    fun addChangeListener(newListener: ValueChangeListener) {
        changeListeners.add(newListener)
    }

    fun addCommitListener(newListener: ValueCommitListener) {
        commitListeners.add(newListener)
    }

    /**
     * Each press commits at once. A press then adds an undo entry only once the total move from
     * lastProgress exceeds 5, so with step 1 it takes six presses.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.ib_increase -> {
                applyValue(value + step)
                notifyCommitted(currentValue)
                recordUndo()
            }
            R.id.ib_reduce -> {
                applyValue(value - step)
                notifyCommitted(currentValue)
                recordUndo()
            }
            R.id.ib_lock -> {
                locked = !locked
                lockListener?.onLockChanged(locked)
            }
            R.id.ib_undo -> undo()
        }
    }

    /**
     * This runs for user drags and for attached programmatic changes, and it passes fromUser
     * through. Commit listeners hear a drag only in onStopTrackingTouch.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        val value = progress + minValue
        binding.tvValue.text = value.toString()
        changeListeners.forEach { it.onValueChanged(value, currentKey, fromUser) }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        // The value at the start of a drag becomes the undo baseline.
        lastProgress = value
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        commitListeners.forEach { it.onValueCommitted(value, currentKey, true) }
        recordUndo()
    }

    /**
     * Touches on any other view are consumed and dropped.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        when (v?.id) {
            R.id.tv_value -> {
            }
            else -> return true
        }
        return gestureDetector.onTouchEvent(event)
    }

    /**
     * Listeners get the argument as given, with fromUser false, and no undo entry is recorded.
     */
    fun previewValue(newValue: Int) {
        applyValue(newValue)
        changeListeners.forEach {
            it.onValueChanged(newValue, currentKey, false)
        }
        commitListeners.forEach {
            it.onValueCommitted(newValue, currentKey, false)
        }
    }

    /**
     * The old baseline is pushed and moved to the current value only when they differ by more than
     * 5 and the baseline is above minValue. For example, baseline 20 and value 27 pushes 20, while
     * value 24 pushes nothing.
     */
    fun recordUndo() {
        if (abs(value - lastProgress) > 5 && lastProgress > minValue) {
            undoStack.push(lastProgress)
            binding.ibUndo.isEnabled = true
            binding.ibUndo.alpha = 1f
            lastProgress = value
        }
    }

    /**
     * 使用指定的变量key锁定控件
     */
    fun lockWithKey(key: String?) {
        // A null key is ignored. No listener or lockListener is told in either case.
        if (key == null) {
            return
        }
        currentKey = key
        binding.tvValue.text = key
        locked = true
    }

    /**
     * lockListener is kept.
     */
    fun clearListeners() {
        changeListeners.clear()
        commitListeners.clear()
    }

    /**
     * lastProgress is not reset.
     */
    fun clearUndo() {
        undoStack.clear()
        binding.ibUndo.isEnabled = false
        binding.ibUndo.alpha = 0.5f
    }

    /**
     * Draws the bg_r8_gray drawable over the default view shadow. The drawable is sized to the
     * view, and the touch point is set to twice the shadow width and half its height.
     */
    class ProgressDragShadowBuilder(view: View) : View.DragShadowBuilder(view) {
        private val shadow = view.resources.getDrawable(R.drawable.bg_r8_gray)
        override fun onProvideShadowMetrics(outShadowSize: Point?, outShadowTouchPoint: Point?) {
            super.onProvideShadowMetrics(outShadowSize, outShadowTouchPoint)
            if (outShadowTouchPoint == null) {
                return
            }
            if (outShadowSize == null) {
                return
            }
            shadow.setBounds(0, 0, view.width, view.height)
            outShadowTouchPoint.set(outShadowSize.x * 2, outShadowSize.y / 2)
        }

        override fun onDrawShadow(canvas: Canvas) {
            super.onDrawShadow(canvas)
            if (canvas == null) {
                return
            }
            shadow.draw(canvas)
        }
    }

    /**
     * fromUser is false for previewValue and for programmatic seek bar moves.
     */
    fun interface ValueChangeListener {
        fun onValueChanged(value: Int, key: String?, fromUser: Boolean)
    }

    fun interface ValueCommitListener {
        fun onValueCommitted(value: Int, key: String?, fromUser: Boolean)
    }

    fun interface LockListener {
        fun onLockChanged(locked: Boolean)
    }

    interface FragmentProvider {
        fun provideFragmentManager(): FragmentManager
    }

    companion object {
        /**
         * 提前准备的数值
         */
        private var clipboardValue = -1

        @JvmStatic
        var globalClipboardValue: Int
            get() = clipboardValue
            set(value) {
                clipboardValue = value
            }

        /**
         * Throws if the view is not the panel layout. The panel still needs bind.
         */
        fun create(view: View, key: String): ProgressPanel {
            val binding = DataBindingUtil.bind<LayoutProgressPanelBinding>(view)
                ?: throw RuntimeException("绑定view 失败")
            return ProgressPanel(binding, key)
        }

        /**
         * Returning false refuses the event. Refusing ACTION_DRAG_STARTED means this panel gets no
         * further events for that drag.
         */
        private fun handleDrag(panel: ProgressPanel, e: DragEvent): Boolean {
            val clipDescription = e.clipDescription
            if (clipDescription?.label == panel.key) {
                // 不可以拖拽自己的文本
                return false
            }
            if (panel.locked) {
                // 锁定之后不可以拖拽
                return false
            }
            if (!panel.enabled) {
                return false
            }
            when (e.action) {
                DragEvent.ACTION_DRAG_ENTERED -> {
                    panel.binding.root.alpha = 0.3f
                    panel.binding.root.background = panel.binding.root.resources.getDrawable(R.drawable.bg_r8_gray)
                    FeedbackHelper.perform(panel.binding.root.context)
                }
                DragEvent.ACTION_DROP -> {
                    val clipData = e.clipData
                    panel.binding.root.background = null
                    panel.binding.root.alpha = 1f
                    // Only the first item is read. Text that is not an integer returns false and
                    // applies nothing.
                    if (clipData.itemCount > 0) {
                        val item = clipData.getItemAt(0)
                        val targetValue: Int = item.text.toString().toIntOrNull() ?: return false
                        panel.applyValue(targetValue)
                        panel.recordUndo()
                        panel.notifyCommitted(panel.currentValue)
                    }
                }
                DragEvent.ACTION_DRAG_EXITED -> {
                    panel.binding.root.background = null
                    panel.binding.root.alpha = 1f
                }
            }

            return true
        }
    }

}
