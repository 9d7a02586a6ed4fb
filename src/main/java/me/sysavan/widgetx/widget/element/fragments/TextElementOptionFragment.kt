/*
 * Settings panel for one text element on a widget canvas, with sliders, toggles and buttons for
 * its size, position, rotation, shadow, alignment, colors, pivot, layer order, style, typeface,
 * click action and text source. The element is never stored here: each access fetches it again by
 * the id in the arguments, through the parent ElementWidgetFragment's callback. Each edit writes
 * the field and then calls the matching callback so the parent can redraw. setupViews builds the
 * panels first and then binds their values, and an observer on the element binds them again
 * whenever the element notifies.
 */
package me.sysavan.widgetx.widget.element.fragments

import app.analytics.UmengAnalytics as AnalyticsTracker
import android.content.Intent
import android.graphics.Point
import android.os.Bundle
import android.view.Gravity
import androidx.fragment.app.FragmentManager
import async.SimpleAsync
import com.google.android.material.button.MaterialButtonToggleGroup
import app.widget.dialog.DialogHelper
import app.entity.TextElement
import app.entity.TextOrigin
import app.io.maxSize
import me.sysavan.base.BaseFragment
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.FragmentTextElementOptionBinding
import me.sysavan.widgetx.ui.common.SelectorActivity
import me.sysavan.widgetx.ui.common.fragments.TextElementEditDialog
import me.sysavan.widgetx.ui.resource.TextOriginListFragment
import me.sysavan.widgetx.ui.resource.TypefaceListFragment
import me.sysavan.widgetx.widget.element.ElementWidgetConfigureActivity
import app.net.DownloadException
import app.progresspanel.ProgressPanel
import com.google.gson.JsonParseException
import app.util.argbToHex
import app.util.getDescriptionText
import app.util.serializeAction
import app.view.gone
import app.view.visible

/**
 * 在这里修改文本元素的各种属性
 *
 */
class TextElementOptionFragment : BaseFragment<ElementWidgetConfigureActivity, FragmentTextElementOptionBinding>(),
    ProgressPanel.FragmentProvider {
    /**
     * Callbacks the parent supplies. Each change method is called after this fragment has already
     * written the new value into the element, so implementations read the updated state.
     */
    interface ElementActionListener {
        /**
         * 修改位置
         */
        fun onPositionChanged(element: TextElement)

        /**
         * 字体大小
         */
        fun onTextSizeChanged(element: TextElement)

        /**
         * 修改宽度
         */
        fun onWidthChanged(element: TextElement)

        /**
         * 更换依赖的语录
         */
        fun onTextUpdated(element: TextElement)

        fun onRotationChanged(element: TextElement)
        /**
         * oldStyle is the style bit mask read before the add or remove, with null read as 0, so
         * the receiver can compare the old and new flags.
         */
        fun onStyleChanged(element: TextElement, oldStyle: Int)
        fun onAlignChanged(element: TextElement)
        fun onColorChanged(element: TextElement)
        fun onTypefaceChanged(element: TextElement)
        fun onPivotChanged(element: TextElement)
        fun onShadowChanged(element: TextElement)
        fun onDelete(element: TextElement)
        /**
         * Resolves the live element for the id stored under KEY_UNIQUE_ID; the element property
         * calls it on every access.
         */
        fun getElement(uniqueId: Long): TextElement
        fun onRefresh(element: TextElement)
        /**
         * offset is 1 or -1 for one step, or Int.MAX_VALUE or Int.MIN_VALUE when the element is
         * sent to the top or the bottom.
         */
        fun onOrderChanged(element: TextElement, offset: Int)
    }

    /**
     * Looked up again on each access, so it follows whichever parent the fragment is attached to
     * at that moment.
     */
    val listener: ElementActionListener
        get() {
            val parent = parentFragment
            if (parent is ElementWidgetFragment) {
                return parent.getTextOptionCallback()
            }
            // Any parent other than ElementWidgetFragment, or no parent at all, ends up here, so
            // callbacks must not fire while the fragment is detached.
            throw RuntimeException()
        }

    /**
     * Read once from the arguments set in newInstance; a missing value throws on first use instead
     * of giving a zero-sized canvas.
     */
    val canvasSize: Point by lazy {
        arguments?.getParcelable<Point>(KEY_CANVAS_SIZE) ?: throw RuntimeException()
    }
    /**
     * Not cached: each read goes through listener.getElement, so the fragment always sees the
     * parent's current instance for this id.
     */
    val element: TextElement
        get() = listener.getElement(arguments?.getLong(KEY_UNIQUE_ID) ?: throw RuntimeException())

    /**
     * 绑定所有的属性，初始化生成views
     */
    fun setupPropertyPanels() {
        // The panel starts at 15, and bindProperties then moves it to the element's real text
        // size, because setupViews calls it straight after this method.
        binding.layoutTextSize.layoutPanel.addItemFromResource(
            "property_text_size",
            R.string.text_size_colon,
            15,
            100,
            1
        ).addChangeListener(object : ProgressPanel.ValueChangeListener {

            override fun onValueChanged(value: Int, label: String?, fromUser: Boolean) {
                element.textSize = value.toFloat()
                listener.onTextSizeChanged(element)
            }
        })
        binding.layoutWidth.layoutPanel.addItemFromResource(
            "property_width",
            R.string.width_colon,
            element.width.toInt(),
            binding.root.maxSize(canvasSize.x),
            1
        ).addChangeListener(object : ProgressPanel.ValueChangeListener {

            // Keeps the element centred while it resizes. The old width is read before it is
            // replaced: with x 50, width 100 and a new value of 120, x becomes 50 - (120 - 100) /
            // 2 = 40, so the centre stays at 100.
            override fun onValueChanged(value: Int, label: String?, fromUser: Boolean) {
                element.x -= (value - element.width) / 2
                element.width = value.toFloat()
                listener.onWidthChanged(element)
            }
        })
        binding.layoutX.layoutPanel.addItemFromResource(
            "property_x",
            R.string.x_colon, element.x.toInt(),
            canvasSize.x,
            0
        ).addChangeListener(object : ProgressPanel.ValueChangeListener {

            override fun onValueChanged(value: Int, label: String?, fromUser: Boolean) {
                element.x = value.toFloat()
                listener.onPositionChanged(element)
            }
        })
        binding.layoutY.layoutPanel.addItemFromResource(
            "property_y",
            R.string.y_colon, element.y.toInt(),
            canvasSize.y,
            1
        ).addChangeListener(object : ProgressPanel.ValueChangeListener {

            override fun onValueChanged(value: Int, label: String?, fromUser: Boolean) {
                element.y = value.toFloat()
                listener.onPositionChanged(element)
            }
        })
        binding.layoutRotation.layoutPanel.addItemFromResource(
            "property_rotation",
            R.string.rotate_colon, element.rotation,
            360,
            step = 5
        ).addChangeListener(object : ProgressPanel.ValueChangeListener {

            // The panel's label is saved as rotationVariable along with the number, so a rotation
            // tied to a named variable survives a rebind.
            override fun onValueChanged(value: Int, label: String?, fromUser: Boolean) {
                element.rotation = value
                element.rotationVariable = label
                listener.onRotationChanged(element)
            }

        })
        // The rotation controller gets its fragment manager from provideFragmentManager, which
        // returns this fragment's child manager.
        binding.layoutRotation.controller?.fragmentProvider = this
        // Restores the lock on a stored variable key, so a saved variable rotation is shown as
        // locked when the panel is rebuilt.
        element.rotationVariable?.let { binding.layoutRotation.controller?.lockWithKey(it) }
        binding.layoutShadow.layoutPanel.addItemFromResource(
            "property_shadow",
            R.string.shadow_colon, element.shadowNonNull,
            45
        ).addChangeListener(
            object : ProgressPanel.ValueChangeListener {
                override fun onValueChanged(value: Int, label: String?, fromUser: Boolean) {
                    element.shadow = value
                    listener.onShadowChanged(element)
                }
            }
        )
        // 对齐方式
        binding.toggleGroupAlign.check(
            when (element.align) {
                // Any align value other than these three shows the left button, though the element
                // keeps its stored value until the user picks another button.
                Gravity.START -> R.id.mb_left
                Gravity.CENTER_HORIZONTAL -> R.id.mb_center
                Gravity.END -> R.id.mb_right
                else -> R.id.mb_left
            }
        )
        // The toggle group reports unchecks as well as checks; only the newly checked button
        // updates align, so the callback fires once per change.
        binding.toggleGroupAlign.addOnButtonCheckedListener { _: MaterialButtonToggleGroup?, checkedId: Int, isChecked: Boolean ->
            if (isChecked) {
                when (checkedId) {
                    R.id.mb_left -> {
                        element.align = Gravity.START
                    }
                    R.id.mb_center -> {
                        element.align = Gravity.CENTER_HORIZONTAL
                    }
                    R.id.mb_right -> {
                        element.align = Gravity.END
                    }
                }
                listener.onAlignChanged(element)
            }
        }
        // 点击事件

        refreshActionText()
        // The action dialog is offered only when the parent is an ElementWidgetFragment; with any
        // other parent, the click does nothing.
        binding.btnAction.setOnClickListener {
            parentFragment?.let { parent ->
                if (parent is ElementWidgetFragment) {
                    parent.showActionTypeDialog(element.action(), arrayOf(
                        1,
                        11,
                        -2,
                        10007,
                        8,
                        2,
                        3,
                        5,
                        6,
                    )) { action ->
                        element.action = action.serializeAction()
                        // The action is serialized onto the element first, so the button label is
                        // read from the stored value.
                        refreshActionText()
                    }
                }
            }
        }
        // Runs last, after the pivot switch exists, so the switch and the pivot panels match the
        // element's stored pivot.
        updatePivotUi()
    }

    /**
     * 绑定数据
     */
    fun bindProperties() {
        // listenersAdded is reset in setupViews, so the pivot change listeners below are attached
        // on the first bind after a view is created and skipped on later rebinds from the element
        // observer.
        val addListeners = !listenersAdded
        listenersAdded = true
        // 数值面板
        binding.layoutTextSize.layoutPanel.controller.updateValue(element.textSize.toInt())
        binding.layoutWidth.layoutPanel.controller.updateValue(element.width.toInt())
        binding.layoutX.layoutPanel.controller.updateValue(element.x.toInt())
        binding.layoutY.layoutPanel.controller.updateValue(element.y.toInt())
        binding.layoutRotation.layoutPanel.controller.updateValue(element.rotation)
        // 字体颜色
        binding.viewColor.setTextColor(element.textColor)
        binding.viewColor.text = element.textColor.argbToHex("#")
        binding.layoutTextColor.setOnClickListener {
            pickFontColor()
        }
        // 阴影颜色
        binding.viewShadowColor.setTextColor(element.shadowColorNonNull)
        binding.viewShadowColor.text = element.shadowColorNonNull.argbToHex("#")
        binding.layoutShadowColor.setOnClickListener {
            pickShadowColor()
        }
        // 固定转动轴
        binding.scPivot.setOnCheckedChangeListener { _, isChecked ->
            setPivotEnabled(isChecked)
            listener.onPivotChanged(element)
        }
        // addItemFromResource runs on every bind, but takeIf passes null on rebinds, so the change
        // listener is attached only when addListeners is true.
        binding.layoutPivotX.layoutPanel.addItemFromResource(
            "property_pivot_x",
            R.string.pivot_x_colon, element.pivotX?.toInt() ?: 0, canvasSize.x
        ).takeIf { addListeners }?.addChangeListener(object : ProgressPanel.ValueChangeListener {
            override fun onValueChanged(value: Int, label: String?, fromUser: Boolean) {
                element.pivotX = value.toFloat()
                listener.onPivotChanged(element)
            }
        })
        binding.layoutPivotY.layoutPanel.addItemFromResource(
            "property_pivot_y",
            R.string.pivot_y_colon, element.pivotY?.toInt() ?: 0, canvasSize.y
        ).takeIf { addListeners }?.addChangeListener(object : ProgressPanel.ValueChangeListener {
            override fun onValueChanged(value: Int, label: String?, fromUser: Boolean) {
                element.pivotY = value.toFloat()
                listener.onPivotChanged(element)
            }
        })
        // 层级
        binding.btnUp.setOnClickListener {
            // The order is changed before the callback, and the offset tells the parent which way
            // it moved.
            element.order++
            listener.onOrderChanged(element, 1)
        }
        binding.btnDown.setOnClickListener {
            element.order--
            listener.onOrderChanged(element, -1)
        }
        binding.btnTop.setOnClickListener {
            // Top and bottom use the Int extremes as both the stored order and the offset, so the
            // parent can tell them apart from a single step.
            element.order = Int.MAX_VALUE
            listener.onOrderChanged(element, Int.MAX_VALUE)
        }
        binding.btnBottom.setOnClickListener {
            element.order = Int.MIN_VALUE
            listener.onOrderChanged(element, Int.MIN_VALUE)
        }
        // 删除和编辑
        binding.btnRemove.setOnClickListener {
            listener.onDelete(element)
        }
        binding.btnEdit.setOnClickListener {
            // The dialog's second argument chooses the path: when it is true, the advanced editor
            // opens on the activity's fragment manager and reports its edited element; otherwise
            // the element is reported as it is.
            val dialog = TextElementEditDialog.create(element) { _, isEditing ->
                if (isEditing) {
                    val fragment = AdvancedTextElementFragment.newInstanceForEdit(element) {
                        listener.onTextUpdated(it)
                    }
                    fragment.attachToManager(hostActivity.supportFragmentManager)
                } else {
                    listener.onTextUpdated(element)
                }
            }
            // If the fragment has no manager, the click returns without showing the dialog.
            dialog.show(fragmentManager ?: return@setOnClickListener, null)
        }
        binding.btnOrigin.setOnClickListener {
            pickTextOrigin()
        }
        // 字体相关
        val style = element.style ?: 0
        // 加粗
        binding.cbBold.isChecked = (style and 1) != 0
        // Bold, italic and underline are the flags 1, 2 and 4 in one style mask; each box sets or
        // clears only its own flag, so bold plus underline gives 5.
        binding.cbBold.setOnCheckedChangeListener { _, isChecked ->
            val oldStyle = element.style ?: 0
            if (isChecked) {
                element.addStyle(1)
            } else {
                element.removeStyle(1)
            }
            listener.onStyleChanged(element, oldStyle)
        }
        // 倾斜
        binding.cbItalic.isChecked = (style and 2) != 0
        binding.cbItalic.setOnCheckedChangeListener { _, isChecked ->
            val oldStyle = element.style ?: 0
            if (isChecked) {
                element.addStyle(2)
            } else {
                element.removeStyle(2)
            }
            listener.onStyleChanged(element, oldStyle)
        }
        binding.cbUnderline.isChecked = (style and 4) != 0
        binding.cbUnderline.setOnCheckedChangeListener { _, isChecked ->
            val oldStyle = element.style ?: 0
            if (isChecked) {
                element.addStyle(4)
            } else {
                element.removeStyle(4)
            }
            listener.onStyleChanged(element, oldStyle)
        }
        // 选择字体
        val typefaceName = element.typeface
        // A null or blank typeface means none is set, and the button then offers to pick one;
        // otherwise it offers to remove the current one.
        if (typefaceName.isNullOrBlank()) {
            binding.btnTypeface.text = getString(R.string.select_typeface)
        } else {
            binding.btnTypeface.text = getString(R.string.remove_xx, typefaceName)
        }
        // The button toggles: with no typeface it opens the picker, and with one it clears the
        // typeface at once and resets the label.
        binding.btnTypeface.setOnClickListener {
            val typeface = element.typeface
            if (typeface.isNullOrBlank()) {
                pickTypeface()
            } else {
                binding.btnTypeface.text = getString(R.string.select_typeface)
                element.typeface = null
                listener.onTypefaceChanged(element)
            }
        }
    }

    override fun setupListeners(savedInstanceState: Bundle?) {
        super.setupListeners(savedInstanceState)
        // Any change the element reports rebinds the panels, but only while the fragment is added,
        // since binding needs the view and the parent callback.
        element.observers.add {
            if (isAdded) {
                bindProperties()
            }
        }
    }

    private var listenersAdded = false

    /**
     * Order matters: the flag is cleared first so that bindProperties attaches the pivot listeners
     * once for the new view.
     */
    override fun setupViews(savedInstanceState: Bundle?) {
        listenersAdded = false
        setupPropertyPanels()
        bindProperties()
    }

    /**
     * 选择文本来源
     */
    fun pickTextOrigin() {
        // The same event is logged when the selector opens and again after a successful pick.
        AnalyticsTracker.logEvent(
            requireContext(),
            "element_widget_add_text_origin",
            "label_element_widget"
        )
        SelectorActivity.start(this, 7, getString(R.string.text_origin))
        // The handler is keyed by request code 7, the code the selector was started with; a
        // cancelled result or missing data leaves the element as it is.
        registerResultAction(7) { isOk: Boolean, data: Intent? ->
            if (isOk) {
                data ?: return@registerResultAction
                val textOrigin = TextOriginListFragment.fromIntent(data)
                if (textOrigin != null) {
                    // textOrigin and originId are set before loading, so the element already
                    // points at the new source when its text arrives.
                    element.let {
                        it.textOrigin = textOrigin
                        it.originId = textOrigin.id
                        loadTextOrigin(textOrigin)
                    }
                }
                AnalyticsTracker.logEvent(
                    requireContext(),
                    "element_widget_add_text_origin",
                    "label_element_widget"
                )
            }
        }
    }

    /**
     * 选择字体
     */
    fun pickTypeface() {
        SelectorActivity.start(
            this,
            13,
            getString(R.string.select_typeface)
        )
        // Request code 13 matches the start call above; if the intent carries no typeface, nothing
        // changes.
        registerResultAction(13) { isOk: Boolean, data: Intent? ->
            if (isOk && data != null) {
                val typeface = TypefaceListFragment.fromIntent(data) ?: return@registerResultAction
                element.typeface = typeface
                binding.btnTypeface.text = getString(R.string.remove_xx, typeface)
                listener.onTypefaceChanged(element)
            }
        }
    }

    /**
     * 选择阴影的颜色
     */
    fun pickShadowColor() {
        // The shadow color view is passed to the picker, and the chosen color is written to
        // shadowColor and then reported.
        DialogHelper.showColorPicker(
            requireFragmentManager(),
            binding.viewShadowColor,
            getString(R.string.shadow_color)
        ) { color ->
            element.shadowColor = color
            listener.onShadowChanged(element)
        }
    }

    /**
     * 选择文字颜色
     */
    fun pickFontColor() {
        // The chosen color is written to textColor and then reported through onColorChanged.
        DialogHelper.showColorPicker(
            requireFragmentManager(),
            binding.viewColor,
            getString(R.string.choose_font_color)
        ) { color ->
            element.textColor = color
            listener.onColorChanged(element)
        }
    }

    /**
     * 加载文本来源的内容
     *
     * @param textOrigin 文本来源
     */
    fun loadTextOrigin(textOrigin: TextOrigin) {
        // The record is loaded off the main thread; on success the text and author are copied in
        // and the parent is told the text changed.
        SimpleAsync(
            requireContext(),
            LoadRecordFunction(textOrigin)
        ).postResultSafely { cache ->
            element.text = cache.content
            element.author = cache.author

            listener.onTextUpdated(element)
        }
            .setErrorHandler { e: Exception ->
                if (e is DownloadException) {
                    showError(
                        getString(
                            R.string.load_text_error,
                            e.url,
                            e.message
                        )
                    )
                } else if (e is JsonParseException) {
                    showError(
                        getString(
                            R.string.parse_text_error,
                            e.message
                        )
                    )
                }
            }
    }

    /**
     * 刷新点击事件按钮的文字
     */
    fun refreshActionText() {
        // With no action, the button invites the user to add one; otherwise it shows the
        // description of the parsed action.
        if (element.action == null) {
            binding.btnAction.text = getString(R.string.add_event)
        } else {
            binding.btnAction.text = element.action()?.getDescriptionText(requireContext())
        }
    }

    /**
     * Checked means the fixed pivot: both pivot coordinates are cleared and the panels hidden.
     * Unchecked sets the pivot to the element's top centre, so x 40 and width 120 give pivotX 100
     * at y.
     */
    fun setPivotEnabled(checked: Boolean) {
        if (checked) {
            element.pivotX = null
            element.pivotY = null
            binding.layoutPivotX.layoutPanel.gone()
            binding.layoutPivotY.layoutPanel.gone()
        } else {
            val x = element.x + element.width / 2
            val y = element.y
            element.pivotX = x
            element.pivotY = y

            binding.layoutPivotX.controller?.applyValue(x.toInt())
            binding.layoutPivotY.controller?.applyValue(y.toInt())
            binding.layoutPivotX.layoutPanel.visible()
            binding.layoutPivotY.layoutPanel.visible()
        }
    }

    fun updatePivotUi() {
        // The fixed-pivot switch is on when either coordinate is missing, so one stored coordinate
        // alone still counts as fixed.
        val checked = element.pivotX == null || element.pivotY == null
        binding.scPivot.isChecked = checked
        if (checked) {
            binding.layoutPivotX.layoutPanel.gone()
            binding.layoutPivotY.layoutPanel.gone()
        } else {
            val x = element.pivotX ?: (element.x + element.width / 2)
            val y = element.pivotY ?: element.y
            binding.layoutPivotX.controller?.applyValue(x.toInt())
            binding.layoutPivotY.controller?.applyValue(y.toInt())
            binding.layoutPivotX.layoutPanel.visible()
            binding.layoutPivotY.layoutPanel.visible()
        }
    }

    override fun getLayoutId(): Int = R.layout.fragment_text_element_option

    /**
     * Dialogs that the rotation panel opens through ProgressPanel live in this fragment's child
     * manager.
     */
    override fun provideFragmentManager(): FragmentManager = childFragmentManager

    companion object {
        const val KEY_UNIQUE_ID = "unique_id"
        const val KEY_CANVAS_SIZE = "canvasSize"

        /**
         * The id and canvas size go into the arguments because element and canvasSize read them
         * from there, and arguments are kept when the fragment is recreated.
         */
        fun newInstance(uniqueId: Long, canvasSize: Point): TextElementOptionFragment {
            return TextElementOptionFragment().apply {
                arguments = Bundle().apply {
                    putLong(KEY_UNIQUE_ID, uniqueId)
                    putParcelable(KEY_CANVAS_SIZE, canvasSize)
                }
            }
        }
    }
}
