/*
 * Resizes the widget rect vertically from a panel slider, keeping it centred within the given
 * height.
 */
package me.sysavan.widgetx.widget.element.fragments

import android.graphics.RectF

import app.model.WidgetSize

import app.progresspanel.ProgressPanel as OptionPanel

class ElementWidgetAutoSizeListener(private val widgetSize: WidgetSize,
                                          private val rect: RectF,
                                    private val height: Int, private val fragment: ElementWidgetOptionFragment) : OptionPanel.ValueChangeListener {
    override fun onValueChanged(progress: Int, max: String?, fromUser: Boolean) {
        // Programmatic changes and auto-sized widgets are ignored.
        if (fromUser) {
            if (!widgetSize.autoSize) {
                // A height of 200 with progress 80 gives a top of 60 and a bottom of 140. With a
                // null callback nothing is redrawn.
                rect.top = (height - progress) / 2f
                rect.bottom = rect.top + progress
                fragment.callback?.onUpdate()

            }

        }
    }
}
