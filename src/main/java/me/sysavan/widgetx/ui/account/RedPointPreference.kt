/*
 * Preference that shows a numeric badge in the row's TextView with id tv. badgeCount is read only
 * while binding, so a new value appears once the row is rebound.
 */
package me.sysavan.widgetx.ui.account

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import app.view.gone
import app.view.visible

class RedPointPreference @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : Preference(context, attrs, defStyleAttr, defStyleRes) {

    /**
     * Zero hides the badge; any other value, negative included, is shown as text.
     */
    var badgeCount = 0

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        // If the row's layout has no TextView with this id, binding leaves the badge untouched.
        val tvBadge = holder.findViewById(me.sysavan.widgetx.R.id.tv) as? TextView
        if (tvBadge != null) {
            if (badgeCount == 0) {
                tvBadge.gone()
            } else {
                tvBadge.text = badgeCount.toString()
                tvBadge.visible()
            }
        }
    }
}
