/*
 * Creates an anonymous BasePopup for a layout. The init callback receives the content view and the
 * popup each time it is shown.
 */
package app.popup

import android.content.Context
import android.view.View

object PopupFactory {
    fun create(context: Context, layout: Int, init: (View, BasePopup) -> Unit): BasePopup {
        return object : BasePopup(context, layout) {
            override fun onViewCreated(view: View) {
                super.onViewCreated(view)
                init(view, this)
            }
        }
    }
}
