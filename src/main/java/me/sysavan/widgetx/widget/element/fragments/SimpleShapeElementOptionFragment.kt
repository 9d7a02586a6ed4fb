/*
 * Builds the option panel for editing one shape element on a widget canvas: size, position,
 * radius, rotation, border, pivot, colours, side type, stacking order, tap action and deletion.
 * The element is never held; each access to it looks it up by the id in the arguments through the
 * parent fragment's ElementActions, and every edit writes into that element and then calls the
 * matching ElementActions method. setupViews fills the panels once, and an observer on the element
 * refreshes them through setupControls whenever the element changes. A flag makes sure the change
 * listeners of the panels built in setupControls are attached only on the first pass after
 * setupViews.
 */
package me.sysavan.widgetx.widget.element.fragments

import android.graphics.Point
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.fragment.app.FragmentManager
import app.util.ColorFormatter
import app.widget.dialog.DialogHelper
import app.entity.ShapeElement
import me.sysavan.base.BaseFragment
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.FragmentSimpleShapeElementOptionBinding
import me.sysavan.widgetx.widget.element.ElementWidgetConfigureActivity
import app.progresspanel.ProgressPanel
import app.view.gone
import app.view.visible
import app.util.getDescriptionText
import app.util.serializeAction

class SimpleShapeElementOptionFragment : BaseFragment<ElementWidgetConfigureActivity, FragmentSimpleShapeElementOptionBinding>(), ProgressPanel.FragmentProvider {
    override fun getLayoutId(): Int = R.layout.fragment_simple_shape_element_option
    /**
     * True after the first setupControls pass since setupViews reset it. Later passes triggered by
     * the element observer only refresh values and skip adding change listeners.
     */
    private var listenersAdded = false
    /**
     * The canvas size bounds the width, x, height, y and pivot sliders. When the argument is
     * absent it falls back to Point(), so those maxima become 0.
     */
    private val canvasSize by lazy {
        arguments?.getParcelable<Point>(ARG_CANVAS_SIZE) ?: Point()
    }

    /**
     * A fresh lookup on every read rather than a cached reference. A missing id argument throws,
     * and the lookup also goes through actions, so it fails outside an ElementWidgetFragment
     * parent.
     */
    private val element: ShapeElement
        get() {
            val uniqueId = arguments?.getLong(ARG_UNIQUE_ID) ?: throw RuntimeException("simpleShapeElement UNIQUE_ID not find")
            return actions.findElement(uniqueId)
        }
    /**
     * Valid only while the parent fragment is an ElementWidgetFragment. Any other parent, or none,
     * throws.
     */
    private val actions: ElementActions
        get() {
            val parent = parentFragment
            return if (parent !is ElementWidgetFragment) throw RuntimeException() else parent.simpleShapeOptionCallback
        }

    override fun setupListeners(savedInstanceState: Bundle?) {
        super.setupListeners(savedInstanceState)
        // Each element change re-syncs the controls. The isAdded guard keeps a detached fragment
        // from touching its binding.
        element.observers.add {
            if (isAdded) {
                setupControls()
            }
        }
    }

    /**
     * The checkbox is checked when either pivot coordinate is null, meaning no custom pivot. In
     * that state both pivot sliders are hidden; otherwise they show the stored pivot.
     */
    private fun updatePivotUi() {
        val enabled = element.pivotX == null || element.pivotY == null
        binding.pivotCheckBox.isChecked = enabled
        if (enabled) {
            gone(binding.layoutPivotX.layoutPanel)
            gone(binding.layoutPivotY.layoutPanel)
        } else {
            val px = element.pivotX ?: element.x + element.width / 2
            val py = element.pivotY ?: element.y + element.height / 2
            binding.layoutPivotX.controller?.applyValue(px.toInt())
            binding.layoutPivotY.controller?.applyValue(py.toInt())
            visible(binding.layoutPivotX.layoutPanel)
            visible(binding.layoutPivotY.layoutPanel)
        }
    }

    /**
     * Width, height, x and y panels are built here once per setupViews. setupControls only pushes
     * new values into their controllers.
     */
    private fun setupPropertyPanels() {
        // Width
        binding.layoutWidth.layoutPanel
                .addItemFromResource("property_width", R.string.width_colon, element.width.toInt(), canvasSize.x, 1)
                .addChangeListener(object : ProgressPanel.ValueChangeListener {
                    // Keeps the shape centred while resizing: with x = 50 and width 100, a new
                    // width of 140 gives x = 50 - (140 - 100) / 2 = 30, so the centre stays at
                    // 100.
                    override fun onValueChanged(value: Int, variableName: String?, fromUser: Boolean) {
                        // 基于中心点，调整左上角 x y
                        element.x = element.x - (value - element.width) / 2
                        element.width = value.toFloat()
                        actions.onWidthChanged(element)
                        // The radius slider is capped at half the shorter side. For example, 100
                        // by 60 gives a cap of 30.
                        binding.layoutRadius.controller?.let {
                            it.setMax((Math.min(element.width, element.height) / 2).toInt())
                        }
                    }
                })
        // Height 宽高
        binding.layoutHeight.layoutPanel.addItemFromResource("property_height", R.string.height_colon, element.height.toInt(), canvasSize.y, 1).addChangeListener(object : ProgressPanel.ValueChangeListener {
            // Same centre-preserving rule as width, applied to y and height.
            override fun onValueChanged(value: Int, variableName: String?, fromUser: Boolean) {
                // 基于中心点，调整左上角 x y
                element.y = element.y - (value - element.height) / 2
                element.height = value.toFloat()
                actions.onHeightChanged(element)
                binding.layoutRadius.controller?.let {
                    it.setMax((Math.min(element.width, element.height) / 2).toInt())
                }
            }
        })
        binding.layoutX.layoutPanel.addItemFromResource("property_x", R.string.x_colon, element.x.toInt(), canvasSize.x, 1).addChangeListener(object : ProgressPanel.ValueChangeListener {
            override fun onValueChanged(value: Int, variableName: String?, fromUser: Boolean) {
                element.x = value.toFloat()
                actions.onXChanged(element)
            }
        })
        // Y 位置
        binding.layoutY.layoutPanel.addItemFromResource("property_y", R.string.y_colon, element.y.toInt(), canvasSize.y, 1).addChangeListener(object : ProgressPanel.ValueChangeListener {
            override fun onValueChanged(value: Int, variableName: String?, fromUser: Boolean) {
                element.y = value.toFloat()
                actions.onXChanged(element)
            }
        })
        updateActionText()
        binding.actionButton.setOnClickListener {
            pickAction()
        }
        updatePivotUi()
    }

    /**
     * The dialog is offered only this fixed list of action type codes. The picked action is stored
     * in serialized form and the button label is refreshed.
     */
    private fun pickAction() {
        val parent = parentFragment
        if (parent is ElementWidgetFragment) {
            parent.showActionTypeDialog(
                element.action(),
                // 可选的事件类型
                arrayOf(1, 11, -2, 10007, 8, 2, 3, 5, 6)
            ) {
                element.action = serializeAction(it)
                updateActionText()
            }
        }
    }

    /**
     * Runs from setupViews and again from the element observer. The first run after setupViews
     * attaches slider listeners; later runs only re-add items with current values. Click and
     * checkbox listeners are reassigned each time, replacing the previous ones.
     */
    private fun setupControls() {
        val addListeners = !listenersAdded
        listenersAdded = true
        binding.layoutWidth.layoutPanel.controller.updateValue(element.width.toInt())
        binding.layoutHeight.layoutPanel.controller.updateValue(element.height.toInt())
        binding.layoutX.layoutPanel.controller.updateValue(element.x.toInt())
        binding.layoutY.layoutPanel.controller.updateValue(element.y.toInt())

        val panelRadius = binding.layoutRadius.layoutPanel
        val radius = element.radius
        val maxDimension = Math.min(element.width, element.height)
        // The radius maximum is recomputed from the current size on each pass, half the shorter
        // side.
        panelRadius.addItemFromResource("property_radius", R.string.radius_colon, radius, (maxDimension / 2).toInt())
                .takeIf { addListeners }?.addChangeListener(object : ProgressPanel.ValueChangeListener {
                    override fun onValueChanged(value: Int, variableName: String?, fromUser: Boolean) {
                        element.radius = value
                        actions.onRadiusChanged(element)
                    }
                })

        // 旋转
        val panelRotation = binding.layoutRotation.layoutPanel
        // The rotation slider can be bound to a variable. Its name is kept in rotationVariable,
        // and on refresh the slider is locked to that key again.
        panelRotation.addItemFromResource("property_rotation", R.string.rotate_colon, element.rotation, 360, step = 5)
                .takeIf { addListeners }?.addChangeListener(object : ProgressPanel.ValueChangeListener {
                    override fun onValueChanged(value: Int, variableName: String?, fromUser: Boolean) {
                        element.rotation = value
                        element.rotationVariable = variableName
                        actions.onRotationChanged(element)
                    }
                })
        // Lets the rotation panel open its own dialogs on this fragment's child fragment manager.
        binding.layoutRotation.controller?.fragmentProvider = this
        element.rotationVariable?.let {
            binding.layoutRotation.controller?.lockWithKey(it)
        }

        // 边框宽度
        val panelBorderWidth = binding.layoutBorderWidth.layoutPanel
        panelBorderWidth.addItemFromResource("property_border_width", R.string.border_width_colon, element.borderWidth, 200)
                .takeIf { addListeners }?.addChangeListener(object : ProgressPanel.ValueChangeListener {
                    override fun onValueChanged(value: Int, variableName: String?, fromUser: Boolean) {
                        element.borderWidth = value
                        actions.onBorderWidthChanged(element)
                    }
                })

        // Checking clears the custom pivot; unchecking seeds it at the shape centre, then
        // notifies.
        binding.pivotCheckBox.setOnCheckedChangeListener { _, isChecked ->
            setPivotEnabled(isChecked)
            actions.onPivotChanged(element)
        }
        // 旋转中心 x
        val panelPivotX = binding.layoutPivotX.layoutPanel
        // A null pivot shows as 0, although the panel is hidden in that case.
        panelPivotX.addItemFromResource("property_pivot_x", R.string.pivot_x_colon, element.pivotX?.toInt()
                ?: 0, canvasSize.x)
                .takeIf { addListeners }?.addChangeListener(object : ProgressPanel.ValueChangeListener {
                    override fun onValueChanged(value: Int, variableName: String?, fromUser: Boolean) {
                        element.pivotX = value.toFloat()
                        actions.onPivotChanged(element)
                    }
                })

        // 旋转中心 y
        val panelPivotY = binding.layoutPivotY.layoutPanel
        panelPivotY.addItemFromResource("property_pivot_y", R.string.pivot_y_colon, element.pivotY?.toInt()
                ?: 0, canvasSize.y)
                .takeIf { addListeners }?.addChangeListener(object : ProgressPanel.ValueChangeListener {
                    override fun onValueChanged(value: Int, variableName: String?, fromUser: Boolean) {
                        element.pivotY = value.toFloat()
                        actions.onPivotChanged(element)
                    }
                })

        binding.backgroundColorButton.setOnClickListener {
            DialogHelper.showColorPicker(requireFragmentManager(), binding.viewBackgroundColor, getString(R.string.background_color)) { color: Int ->
                element.backgroundColor = color
                actions.onColorChanged(element)
            }
        }
        binding.borderColorButton.setOnClickListener {
            DialogHelper.showColorPicker(requireFragmentManager(), binding.viewBorderColor, getString(R.string.border_color)) { color: Int ->
                element.borderColor = color
                actions.onColorChanged(element)
            }
        }
        // These names pair by position with sideValues, so spinner position 0 stores side 4,
        // position 1 stores 1 and position 2 stores 2.
        val sideNames = arrayOf(
            getString(R.string.rectangle),
            getString(R.string.circular),
            getString(R.string.beeline)
        )
        binding.sideSpinner.adapter = ArrayAdapter(hostActivity, R.layout.spninner_item_tv, sideNames)
        val sideValues = intArrayOf(4, 1, 2)
        // A side value outside sideValues gives index -1, which is coerced to select the first
        // entry.
        val index = sideValues.indexOf(element.side)
        binding.sideSpinner.setSelection(index.coerceAtLeast(0))
        binding.sideSpinner.onItemSelectedListener = SpinnerItemSelectedListener(sideValues, this)
        binding.viewBackgroundColor.text = ColorFormatter.formatColor(element.backgroundColor)
        binding.viewBackgroundColor.setTextColor(element.backgroundColor)
        binding.viewBorderColor.text = ColorFormatter.formatColor(element.borderColor)
        binding.viewBorderColor.setTextColor(element.borderColor)

        // 上移一层
        binding.bringForwardButton.setOnClickListener {
            // Each order button changes element.order and passes the same offset to the parent.
            // The extreme buttons use Int.MAX_VALUE and Int.MIN_VALUE as both the order and the
            // offset.
            element.order++
            actions.onOrderChanged(element, 1)
        }
        // 下移一层
        binding.sendBackwardButton.setOnClickListener {
            element.order--
            actions.onOrderChanged(element, -1)
        }
        // 移动到顶层
        binding.bringToFrontButton.setOnClickListener {
            element.order = Int.MAX_VALUE
            actions.onOrderChanged(element, Int.MAX_VALUE)
        }
        // 移动到底层
        binding.sendToBackButton.setOnClickListener {
            element.order = Int.MIN_VALUE
            actions.onOrderChanged(element, Int.MIN_VALUE)
        }
        // 删除
        binding.deleteButton.setOnClickListener {
            actions.onDelete(element)
        }
    }

    /**
     * Enabled means the default pivot, so both coordinates are cleared. Disabled stores the centre
     * explicitly: x 30 and width 140 give pivotX 100.
     */
    private fun setPivotEnabled(enabled: Boolean) {
        if (enabled) {
            element.pivotX = null
            element.pivotY = null
            gone(binding.layoutPivotX.layoutPanel)
            gone(binding.layoutPivotY.layoutPanel)
        } else {
            val defaultPivotX = element.x + element.width / 2f
            val defaultPivotY = element.y + element.height / 2f
            element.pivotX = defaultPivotX
            element.pivotY = defaultPivotY
            binding.layoutPivotX.controller?.applyValue(defaultPivotX.toInt())
            binding.layoutPivotY.controller?.applyValue(defaultPivotY.toInt())
            visible(binding.layoutPivotX.layoutPanel)
            visible(binding.layoutPivotY.layoutPanel)
        }
    }

    /**
     * Supplies the fragment manager the rotation panel uses, set as its fragmentProvider in
     * setupControls.
     */
    override fun provideFragmentManager(): FragmentManager {
        return childFragmentManager
    }

    /**
     * Resets the listener flag so that the panels built in setupControls get listeners again on
     * the first pass after a view rebuild.
     */
    override fun setupViews(savedInstanceState: Bundle?) {
        listenersAdded = false
        setupPropertyPanels()
        setupControls()
    }

    /**
     * With no action the button invites adding one. Otherwise it shows the description of the
     * deserialized action.
     */
    private fun updateActionText() {
        if (element.action == null) {
            binding.actionButton.text = getString(R.string.add_event)
        } else {
            binding.actionButton.text = element.action()?.getDescriptionText(requireContext())
        }
    }

    /**
     * Maps the spinner position to a side value through the array passed in. It reaches the
     * fragment's private element, actions and binding because it is nested in the fragment.
     */
    private class SpinnerItemSelectedListener(private val sides: IntArray, private val fragment: SimpleShapeElementOptionFragment) : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            val side = sides[position]
            fragment.element.side = side
            fragment.actions.onSideChanged(fragment.element)
            // Side value 2 disables the border width control; any other value enables it.
            fragment.binding.layoutBorderWidth.controller?.enabled = (side != 2)
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {}

    }

    /**
     * Implemented by the parent fragment. findElement resolves the id from the arguments, and the
     * other methods are called after the element has already been mutated.
     */
    interface ElementActions {
        fun findElement(uniqueId: Long): ShapeElement
        fun onDelete(element: ShapeElement)
        fun onOrderChanged(element: ShapeElement, offset: Int)
        fun onXChanged(element: ShapeElement)
        fun onColorChanged(element: ShapeElement)
        fun onSideChanged(element: ShapeElement)
        fun onBorderWidthChanged(element: ShapeElement)
        fun onWidthChanged(element: ShapeElement)
        fun onHeightChanged(element: ShapeElement)
        fun onRotationChanged(element: ShapeElement)
        fun onRadiusChanged(element: ShapeElement)
        fun onPivotChanged(element: ShapeElement)
    }

    companion object {
        const val ARG_UNIQUE_ID = "unique_id"
        const val ARG_CANVAS_SIZE = "canvasSize"

        /**
         * Packs the element id and canvas size into the arguments that the element getter and
         * canvasSize read back.
         */
        fun create(uniqueId: Long, canvasSize: Point): SimpleShapeElementOptionFragment {
            val fragment = SimpleShapeElementOptionFragment()
            val args = Bundle()
            args.putLong(ARG_UNIQUE_ID, uniqueId)
            args.putParcelable(ARG_CANVAS_SIZE, canvasSize)
            fragment.arguments = args
            return fragment
        }
    }
}
