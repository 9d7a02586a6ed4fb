/*
 * Edits one progress-bar element of a widget through an options screen hosted inside an
 * ElementWidgetFragment, which supplies the ElementCallback used to look up the element by its
 * unique id and to report each change. setupViews first creates the width, height, X and Y panels,
 * then calls bindProperties, which copies the element's values into the views and attaches the
 * remaining listeners. An observer on the element calls bindProperties again whenever the element
 * changes, and the listenersAdded flag keeps those later calls from adding the change listeners a
 * second time. Every edit writes straight into the element and then calls the matching callback
 * method so the host can redraw.
 */
package me.sysavan.widgetx.widget.element.fragments

import android.app.AlertDialog
import android.graphics.Point
import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentManager
import app.util.getDescriptionText
import app.util.serializeAction
import app.util.ColorFormatter.formatColor
import app.widget.dialog.DialogHelper
import kotlin.math.min
import me.sysavan.base.BaseFragment
import me.sysavan.base.common.CommonDialogFragment
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.FragmentProgressElementOptionBinding
import me.sysavan.widgetx.ui.common.fragments.ProgressEditDialog
import me.sysavan.widgetx.widget.element.ElementWidgetConfigureActivity
import app.entity.ProgressElement
import app.progresspanel.ProgressPanel
import app.prefs.getBoolean
import app.prefs.putBoolean2 as putBoolean
import app.view.gone
import app.view.visible

class ProgressElementOptionFragment :
    BaseFragment<ElementWidgetConfigureActivity, FragmentProgressElementOptionBinding>(),
    ProgressPanel.FragmentProvider {
    /**
     * Host-side hooks; each one is called after this fragment has already changed the element it
     * is given.
     */
    interface ElementCallback {
        fun findElement(uniqueId: Long): ProgressElement

        fun onStyleChanged(element: ProgressElement)

        fun onColorChanged(element: ProgressElement)

        fun onWidthChanged(element: ProgressElement)

        fun onRemove(element: ProgressElement)

        fun onHeightChanged(element: ProgressElement)

        fun onRotationChanged(element: ProgressElement)

        fun onRadiusChanged(element: ProgressElement)

        fun onPivotChanged(element: ProgressElement)

        fun onBorderWidthChanged(element: ProgressElement)

        fun onTypeChanged(element: ProgressElement)

        fun onPositionChanged(element: ProgressElement)

        /**
         * direction is +1 or -1 for a single step, and Int.MAX_VALUE or Int.MIN_VALUE for a move
         * to the top or bottom.
         */
        fun onOrderChanged(element: ProgressElement, direction: Int)

        fun onProgressToggled(element: ProgressElement)
        fun onAutoCornerChanged(element: ProgressElement)
    }

    companion object {
        const val KEY_UNIQUE_ID = "unique_id"
        const val KEY_CANVAS_SIZE = "canvasSize"

        /**
         * Stores the element id and the canvas size as arguments; the size sets the upper bound of
         * the size, position and pivot panels.
         */
        fun newInstance(uniqueId: Long, canvasSize: Point): ProgressElementOptionFragment {
            return ProgressElementOptionFragment().apply {
                arguments = Bundle().apply {
                    putLong(KEY_UNIQUE_ID, uniqueId)
                    putParcelable(KEY_CANVAS_SIZE, canvasSize)
                }
            }
        }
    }

    /**
     * Read once and cached; without the argument it becomes a 0x0 Point, so those panels would get
     * a maximum of 0.
     */
    val canvasSize: Point by lazy {
        arguments?.getParcelable(KEY_CANVAS_SIZE) ?: Point()
    }

    override fun setupListeners(savedInstanceState: Bundle?) {
        super.setupListeners(savedInstanceState)
        // Re-binds the views whenever the element reports a change, but only while the fragment is
        // attached, so no binding runs against a detached fragment.
        element.observers.add {
            if (isAdded) {
                bindProperties()
            }
        }
    }

    /**
     * Looked up again through the callback on every access rather than stored, so each use sees
     * the host's current instance; it throws if the arguments are missing.
     */
    val element: ProgressElement
        get() = elementCallback.findElement(arguments?.getLong(KEY_UNIQUE_ID) ?: throw RuntimeException())

    /**
     * Only works when this fragment is a child of ElementWidgetFragment, and throws otherwise, so
     * it must not be read before the fragment is attached to that parent.
     */
    val elementCallback: ElementCallback
        get() {
            val parent = parentFragment as? ElementWidgetFragment ?: throw RuntimeException()
            return parent.progressOptionCallback
        }


    /**
     * 面板控制
     */
    fun setupPropertyPanels() {
        binding.layoutWidth.layoutPanel.addItemFromResource(
            "property_width", R.string.width_colon, element.width.toInt(), canvasSize.x, 1
        ).addChangeListener(object : ProgressPanel.ValueChangeListener {
            override fun onValueChanged(value: Int, variableName: String?, isVariable: Boolean) {
                // Keeps the element centred horizontally by moving x left by half the growth, e.g.
                // x 20 and width 100 changed to 140 gives x = 20 - 40/2 = 0.
                element.x -= (value - element.width) / 2f
                element.width = value.toFloat()
                elementCallback.onWidthChanged(element)
                // Caps the radius at half the shorter side, e.g. 140x60 gives a maximum of 30; the
                // safe call does nothing while the radius panel has no controller yet.
                binding.layoutRadius.controller?.setMax((min(element.width, element.height) / 2).toInt())
            }
        })
        binding.layoutHeight.layoutPanel.addItemFromResource(
            "property_height", R.string.height_colon, element.height.toInt(), canvasSize.y, 1
        ).addChangeListener(object : ProgressPanel.ValueChangeListener {
            override fun onValueChanged(value: Int, variableName: String?, isVariable: Boolean) {
                // Same centring as for width, applied vertically: y moves by half the height
                // change.
                element.y -= (value - element.height) / 2f
                element.height = value.toFloat()
                elementCallback.onHeightChanged(element)
                binding.layoutRadius.controller?.setMax((min(element.width, element.height) / 2).toInt())
            }
        })
        binding.layoutX.layoutPanel.addItemFromResource(
            "property_x", R.string.x_colon, element.x.toInt(), canvasSize.x, 1
        ).addChangeListener(object : ProgressPanel.ValueChangeListener {
            override fun onValueChanged(value: Int, variableName: String?, isVariable: Boolean) {
                // Position edits set the coordinate directly and, unlike size edits, do not touch
                // the radius limit.
                element.x = value.toFloat()
                elementCallback.onPositionChanged(element)
            }
        })
        binding.layoutY.layoutPanel.addItemFromResource(
            "property_y", R.string.y_colon, element.y.toInt(), canvasSize.y, 1
        ).addChangeListener(object : ProgressPanel.ValueChangeListener {
            override fun onValueChanged(value: Int, variableName: String?, isVariable: Boolean) {
                element.y = value.toFloat()
                elementCallback.onPositionChanged(element)
            }
        })
        updateActionLabel()
        // The chosen action is serialized into element.action, and the label is refreshed from the
        // stored value.
        binding.tvAction.setOnClickListener {
            (parentFragment as? ElementWidgetFragment)?.showActionTypeDialog(element.action(), emptyArray<Int>()) { action ->
                element.action = serializeAction(action)
                updateActionLabel()
            }
        }
        // Runs after the panels exist, so the pivot panels can be hidden or filled in from the
        // element's saved pivot.
        updatePivotState()
    }

    /**
     * 数据控制
     */
    fun bindProperties() {
        // True only on the first call after setupViews; later calls from the element observer only
        // refresh values, so the panel listeners are not stacked.
        val addListeners = !listenersAdded
        listenersAdded = true
        // These controllers come from setupPropertyPanels, so that method must run before this
        // one.
        binding.layoutWidth.layoutPanel.controller.updateValue(element.width.toInt())
        binding.layoutHeight.layoutPanel.controller.updateValue(element.height.toInt())
        binding.layoutX.layoutPanel.controller.updateValue(element.x.toInt())
        binding.layoutY.layoutPanel.controller.updateValue(element.y.toInt())
        binding.rbHorizontal.isChecked = element.isHorizontal()
        binding.rbVertical.isChecked = element.isVertical()
        binding.rbCircle.isChecked = element.isCircle()
        // The type codes are 1 for horizontal, 2 for vertical and 0 for circle; the bar types
        // allow a radius of 0 again.
        binding.rbHorizontal.setOnCheckedChangeListener { _, b ->
            if (b) {
                element.type = 1
                binding.layoutRadius.controller?.setMin(0)
                elementCallback.onTypeChanged(element)
            }
        }
        binding.rbVertical.setOnCheckedChangeListener { _, b ->
            if (b) {
                element.type = 2
                binding.layoutRadius.controller?.setMin(0)
                elementCallback.onTypeChanged(element)
            }
        }
        // A circle needs a non-zero radius: a radius of 0 becomes 5 and the minimum is raised to
        // 1.
        binding.rbCircle.setOnCheckedChangeListener { _, b ->
            if (b) {
                element.type = 0
                if (element.radius == 0) {
                    element.radius = 5
                    binding.layoutRadius.controller?.applyValue(5)
                    binding.layoutRadius.controller?.setMin(1)
                }
                elementCallback.onTypeChanged(element)
            }
        }
        // Shows progress over max; when a variable is chosen, progress holds the variable name and
        // max is reset to "100".
        binding.tvProgress.text = "${element.progress}/${element.max}"
        binding.tvProgress.setOnClickListener {
            ProgressEditDialog.newInstance(element) { _, progressEditable ->
                if (progressEditable) {
                    QuickVariableDialogFragment.newInstance(null) { variableName ->
                        element.progress = variableName
                        element.max = "100"
                        binding.tvProgress.text = "${element.progress}/${element.max}"
                    }.show(requireFragmentManager(), null)
                } else {
                    // When progress is not editable, the host toggles it and the label is re-read
                    // from the element.
                    elementCallback.onProgressToggled(element)
                    binding.tvProgress.text = "${element.progress}/${element.max}"
                }
            }.show(requireFragmentManager(), null)
        }
        val radius = element.radius
        // The item is rebuilt with the current radius on every bind, but the listener is attached
        // only when addListeners is true; the maximum again uses half the shorter side.
        binding.layoutRadius.layoutPanel.addItemFromResource(
            "property_radius", R.string.radius_colon, radius, (min(element.width, element.height) / 2).toInt()
        ).takeIf { addListeners }?.addChangeListener(object : ProgressPanel.ValueChangeListener {
            override fun onValueChanged(value: Int, variableName: String?, isVariable: Boolean) {
                element.radius = value
                elementCallback.onRadiusChanged(element)
            }
        })
        val rotation = element.rotation
        binding.layoutRotation.layoutPanel.addItemFromResource(
            "property_rotation", R.string.rotate_colon, rotation, 360, step = 5
        ).takeIf { addListeners }?.addChangeListener(object : ProgressPanel.ValueChangeListener {
            override fun onValueChanged(value: Int, variableName: String?, isVariable: Boolean) {
                element.rotation = value
                // Saves the variable name chosen on the panel, or null, alongside the fixed value
                // so the rotation can follow a variable.
                element.rotationVariable = variableName
                elementCallback.onRotationChanged(element)
            }
        })
        // Gives the rotation panel this fragment's child fragment manager for its own dialogs; a
        // saved rotation variable re-locks the panel to that key.
        binding.layoutRotation.controller?.fragmentProvider = this
        element.rotationVariable?.let {
            binding.layoutRotation.controller?.lockWithKey(it)
        }
        binding.layoutBorderWidth.layoutPanel.addItemFromResource(
            "property_border_width", R.string.border_width_colon, element.borderWidth, 200
        ).takeIf { addListeners }?.addChangeListener(object : ProgressPanel.ValueChangeListener {
            override fun onValueChanged(value: Int, variableName: String?, isVariable: Boolean) {
                element.borderWidth = value
                elementCallback.onBorderWidthChanged(element)
            }
        })
        // Each colour picker writes into its own colour field, and all three report through the
        // same onColorChanged callback.
        binding.layoutProgressColor.setOnClickListener {
            DialogHelper.showColorPicker(
                requireFragmentManager(), binding.viewProgressColor, getString(R.string.progress_color)
            ) { result ->
                element.progressColor = result
                elementCallback.onColorChanged(element)
            }
        }
        binding.layoutBackgroundColor.setOnClickListener {
            DialogHelper.showColorPicker(
                requireFragmentManager(), binding.viewBackgroundColor, getString(R.string.background_color)
            ) { result ->
                element.backgroundColor = result
                elementCallback.onColorChanged(element)
            }
        }
        binding.layoutBorderColor.setOnClickListener {
            DialogHelper.showColorPicker(
                requireFragmentManager(), binding.viewBorderColor, getString(R.string.border_color)
            ) { result ->
                element.borderColor = result
                elementCallback.onColorChanged(element)
            }
        }
        // Checking "default pivot" clears the custom pivot; unchecking it seeds the pivot with the
        // element's centre, see setPivotEnabled.
        binding.cbDefaultPivot.setOnCheckedChangeListener { _, isChecked ->
            setPivotEnabled(isChecked)
            elementCallback.onPivotChanged(element)
        }
        // A null pivot is shown as 0 on the panel; the panel is hidden in that case by
        // updatePivotState.
        binding.layoutPivotX.layoutPanel.addItemFromResource(
            "property_pivot_x", R.string.pivot_x_colon, element.pivotX?.toInt()
                ?: 0, canvasSize.x
        ).takeIf { addListeners }?.addChangeListener(object : ProgressPanel.ValueChangeListener {
            override fun onValueChanged(value: Int, variableName: String?, isVariable: Boolean) {
                element.pivotX = value.toFloat()
                elementCallback.onPivotChanged(element)
            }
        })
        binding.layoutPivotY.layoutPanel.addItemFromResource(
            "property_pivot_y", R.string.pivot_y_colon, element.pivotY?.toInt()
                ?: 0, canvasSize.y
        ).takeIf { addListeners }?.addChangeListener(object : ProgressPanel.ValueChangeListener {
            override fun onValueChanged(value: Int, variableName: String?, isVariable: Boolean) {
                element.pivotY = value.toFloat()
                elementCallback.onPivotChanged(element)
            }
        })
        binding.viewProgressColor.text = formatColor(element.progressColor)
        binding.viewProgressColor.setTextColor(element.progressColor)
        binding.viewBackgroundColor.text = formatColor(element.backgroundColor)
        binding.viewBackgroundColor.setTextColor(element.backgroundColor)
        binding.viewBorderColor.text = formatColor(element.borderColor)
        binding.viewBorderColor.setTextColor(element.borderColor)
        binding.btnUp.setOnClickListener {
            // Up and Down change the order by one step, and the same step is passed to the host as
            // the direction.
            element.order += 1
            elementCallback.onOrderChanged(element, 1)
        }
        binding.btnDown.setOnClickListener {
            element.order -= 1
            elementCallback.onOrderChanged(element, -1)
        }
        binding.btnTop.setOnClickListener {
            // Top and Bottom use the Int extremes as markers, both as the stored order and as the
            // direction.
            element.order = Int.MAX_VALUE
            elementCallback.onOrderChanged(element, Int.MAX_VALUE)
        }
        binding.btnBottom.setOnClickListener {
            element.order = Int.MIN_VALUE
            elementCallback.onOrderChanged(element, Int.MIN_VALUE)
        }
        binding.btnDelete.setOnClickListener {
            elementCallback.onRemove(element)
        }
        // A null autoCorner counts as unchecked.
        binding.cbAutoCorner.isChecked = element.autoCorner == true
        binding.cbAutoCorner.setOnCheckedChangeListener { _, isChecked ->
            if (getBoolean("auto_corner", true)) {
                showAutoCornerDialog()
            }
            element.autoCorner = isChecked
            elementCallback.onAutoCornerChanged(element)
        }
        binding.ivAutoCornerHelp.setOnClickListener {
            showAutoCornerDialog()
        }
    }

    /**
     * Built with setDialogCreator inside CommonDialogFragment, so the dialog is owned by the
     * fragment manager and can be recreated from there.
     */
    fun showAutoCornerDialog() {
        val context = requireContext()
        val fragment = CommonDialogFragment.newInstance()
        fragment.setDialogCreator {
            AlertDialog.Builder(context).apply {
                setTitle(R.string.what_is_auto_corner)
                setMessage(R.string.what_is_auto_corner_message)
                setPositiveButton(R.string.i_know) { dialog, _ ->
                    putBoolean("auto_corner", false)
                    dialog.dismiss()
                }
            }.create()
        }
        // Not cancelable, so the only way out is the button, which also clears the preference.
        fragment.isCancelable = false
        fragment.show(requireFragmentManager(), null)
    }

    /**
     * 更新显示的标签
     */
    fun updateActionLabel() {
        // A null action shows the "add event" prompt; otherwise the deserialized action describes
        // itself.
        binding.tvAction.text = if (element.action == null) getString(R.string.add_event) else element.action()?.getDescriptionText(
            requireContext()
        )
    }

    /**
     * enable means the default pivot is in use: both pivot values are set to null and the panels
     * are hidden.
     */
    fun setPivotEnabled(enable: Boolean) {
        if (enable) {
            element.pivotX = null
            element.pivotY = null
            binding.layoutPivotX.layoutPanel.gone()
            binding.layoutPivotY.layoutPanel.gone()
        } else {
            // Seeds a custom pivot at the element's centre, e.g. x 20 and width 100 give pivotX
            // 70.
            val pivotX = element.x + element.width / 2
            val pivotY = element.y + element.height / 2
            element.pivotX = pivotX
            element.pivotY = pivotY
            binding.layoutPivotX.controller?.applyValue(pivotX.toInt())
            binding.layoutPivotY.controller?.applyValue(pivotY.toInt())
            binding.layoutPivotX.layoutPanel.visible()
            binding.layoutPivotY.layoutPanel.visible()
        }
    }

    fun updatePivotState() {
        // The default pivot is assumed as soon as either coordinate is null, and the checkbox is
        // set to match.
        val disabled = element.pivotX == null || element.pivotY == null
        binding.cbDefaultPivot.isChecked = disabled
        if (disabled) {
            binding.layoutPivotX.layoutPanel.gone()
            binding.layoutPivotY.layoutPanel.gone()
        } else {
            val pivotX = element.pivotX ?: (element.x + element.width / 2)
            val pivotY = element.pivotY ?: (element.y + element.height / 2)
            binding.layoutPivotX.controller?.applyValue(pivotX.toInt())
            binding.layoutPivotY.controller?.applyValue(pivotY.toInt())
            binding.layoutPivotX.layoutPanel.visible()
            binding.layoutPivotY.layoutPanel.visible()
        }
    }

    /**
     * Reset in setupViews so that a newly created view gets its listeners again on the next bind.
     */
    private var listenersAdded = false

    override fun setupViews(savedInstanceState: Bundle?) {
        // Order matters: the flag is cleared, the panels are built, and then the values are bound.
        listenersAdded = false
        setupPropertyPanels()
        bindProperties()
    }

    override fun provideFragmentManager(): FragmentManager {
        // Child fragment manager, so dialogs opened by the panels belong to this fragment's
        // lifecycle.
        return childFragmentManager
    }

    override fun clearViewCache() {
        viewCache.clear()
    }

    override fun findCachedView(id: Int): View? {
        // Caches each lookup by id, and only caches when a view is found, so a failed lookup is
        // tried again next time.
        return viewCache[id] ?: view?.findViewById<View>(id)?.also { viewCache[id] = it }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_progress_element_option
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the cached views along with the destroyed view hierarchy, so a later view never
        // gets stale references.
        clearViewCache()
    }
}
