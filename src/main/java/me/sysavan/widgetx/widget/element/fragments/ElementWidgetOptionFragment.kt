/*
 * Lets the user choose between a widget that fits its elements and one with a fixed size set by
 * two sliders. Both the sliders and the switch write straight into the WidgetSize object the
 * parent fragment owns, then ask the parent to redraw through Callback.onUpdate.
 */
package me.sysavan.widgetx.widget.element.fragments

import android.graphics.Point
import android.os.Bundle
import app.model.WidgetSize
import me.sysavan.base.BaseFragment
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.FragmentElementWidgetOptionBinding
import me.sysavan.widgetx.widget.element.ElementWidgetConfigureActivity

/**
 * The widget page of the element editor: the widget either fits its elements (auto size) or has
 * the width and height set here, centred on the canvas. The size is shared with the parent
 * ElementWidgetFragment, which redraws on onUpdate.
 */
class ElementWidgetOptionFragment :
    BaseFragment<ElementWidgetConfigureActivity, FragmentElementWidgetOptionBinding>() {

    interface Callback {
        fun getWidgetSize(): WidgetSize

        fun getCanvasSize(): Point

        fun onUpdate()
    }

    /**
     * Found through parentFragment, so this page only works nested in a fragment that implements
     * Callback. Otherwise callback is null and setupViews builds no panels.
     */
    val callback: Callback?
        get() = parentFragment as? Callback

    override fun getLayoutId(): Int = R.layout.fragment_element_widget_option

    override fun setupViews(savedInstanceState: Bundle?) {
        val host = callback ?: return
        val widgetSize = host.getWidgetSize()
        val canvas = host.getCanvasSize()
        val rect = widgetSize.size
        // Each slider runs up to the canvas size in its direction. Changes made by code, or made
        // while auto size is on, leave the rectangle alone.
        binding.layoutWidth.layoutPanel.addItemFromResource(
            "property_width", R.string.width_colon, rect.width().toInt(), canvas.x, 1
        ).addChangeListener { progress, _, fromUser ->
            // Like the height (ElementWidgetAutoSizeListener), centred in the available width.
            if (fromUser && !widgetSize.autoSize) {
                // Example: canvas width 1080 and progress 600 give left (1080 - 600) / 2 = 240 and
                // right 840.
                rect.left = (canvas.x - progress) / 2f
                rect.right = rect.left + progress
                callback?.onUpdate()
            }
        }
        binding.layoutHeight.layoutPanel.addItemFromResource(
            "property_height", R.string.height_colon, rect.height().toInt(), canvas.y, 1
        ).addChangeListener(ElementWidgetAutoSizeListener(widgetSize, rect, canvas.y, this))
        binding.scAutoSize.isChecked = widgetSize.autoSize
        updatePanels(widgetSize.autoSize)
        // While auto size is on, the canvas keeps writing its fitted bounds into the rectangle.
        // Turning it off therefore starts the manual size from the last fitted area.
        binding.scAutoSize.setOnCheckedChangeListener { _, isChecked ->
            widgetSize.autoSize = isChecked
            updatePanels(isChecked)
            callback?.onUpdate()
        }
    }

    private fun updatePanels(autoSize: Boolean) {
        binding.layoutWidth.layoutPanel.enable = !autoSize
        binding.layoutHeight.layoutPanel.enable = !autoSize
    }

    companion object {
        @JvmStatic
        fun newInstance() = ElementWidgetOptionFragment().apply {
            arguments = Bundle()
        }
    }
}
