/*
 * Immutable holder for an optional drawable resource icon, title, content, button text and click
 * listener; only icon and title have no defaults.
 */
package app.widget4

import android.view.View
import androidx.annotation.DrawableRes

class DialogInfo(
    @DrawableRes val icon: Int?,
    val title: CharSequence?,
    val content: CharSequence? = null,
    val button: CharSequence? = null,
    val clickListener: View.OnClickListener? = null
)
