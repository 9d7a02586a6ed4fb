/*
 * Keeps a PreviewLayout's background type in step with a toggle group. The checked button's
 * position among the group's children becomes the type, so the button order in the layout decides
 * the mapping.
 */
package me.sysavan.widgetx.widget

import android.content.Context
import com.google.android.material.button.MaterialButtonToggleGroup
import me.sysavan.widgetx.view.PreviewLayout

/**
 * Links the preview background switch (layout_background_panel) of a widget configure screen to
 * its PreviewLayout: the n-th button selects background type n (PreviewLayout.BACKGROUND_NONE,
 * LINES, GRID, SOLID).
 */
object BackgroundSetup {

    fun bind(context: Context, toggleGroup: MaterialButtonToggleGroup, preview: PreviewLayout) {
        // For example, checking the third child gives index 2; an id not found among the children
        // gives BACKGROUND_NONE.
        val apply = { checkedId: Int ->
            val index = (0 until toggleGroup.childCount).indexOfFirst { toggleGroup.getChildAt(it).id == checkedId }
            preview.backgroundType = if (index < 0) PreviewLayout.BACKGROUND_NONE else index
        }
        // Uncheck events are ignored; the type changes only when a button becomes checked.
        toggleGroup.addOnButtonCheckedListener { _, checkedId, isChecked ->
            if (isChecked) apply(checkedId)
        }
        // Applied once at bind time so the preview matches the initial state. With no checked
        // button the id is View.NO_ID, nothing matches, and the type is BACKGROUND_NONE.
        apply(toggleGroup.checkedButtonId)
    }
}
