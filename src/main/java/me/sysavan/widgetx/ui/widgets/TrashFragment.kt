/*
 * Shows the trash list of widgets by specializing WidgetFragment. It supplies a toolbar whose back
 * arrow finishes the host activity, an empty-state message, and a widget type derived from true.
 * newInstance builds it with an empty argument bundle, and showIn asks CommonActivity's launcher
 * to open it from another fragment under TAG2.
 */
package me.sysavan.widgetx.ui.widgets

import android.os.Bundle
import android.text.SpannableStringBuilder
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import app.util.booleanToInt
import app.widget4.DialogInfo
import me.sysavan.widgetx.R
import me.sysavan.widgetx.ui.common.CommonActivity

class TrashFragment : WidgetFragment() {

    /**
     * Computed once per instance from booleanToInt(true) and returned by getWidgetType as this
     * fragment's widget type.
     */
    private val trashType = true.booleanToInt()

    companion object {
        const val TAG2 = "TrashFragment"

        @JvmStatic
        fun newInstance(): TrashFragment {
            val args = Bundle()
            val fragment = TrashFragment()
            fragment.arguments = args
            return fragment
        }

        @JvmStatic
        fun showIn(fragment: Fragment) {
            CommonActivity.LAUNCHER.startFromFragment(fragment, TAG2)
        }
    }

    override fun setupToolbar2(toolbar: Toolbar) {
        toolbar.setTitle(R.string.trash)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        toolbar.setNavigationOnClickListener { hostActivity().finish() }
    }

    override fun createEmptyState(): DialogInfo {
        val spannableStringBuilder = SpannableStringBuilder(getString(R.string.trash_empty_message))
        return DialogInfo(R.drawable.ic_svg_no_widget, spannableStringBuilder, null, null)
    }

    override fun getWidgetType(): Int {
        return trashType
    }
}
