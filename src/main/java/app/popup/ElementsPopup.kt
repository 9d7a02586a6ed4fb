/*
 * Full-width popup with fifteen element buttons. Every button click goes to the supplied listener,
 * and then the popup dismisses itself. The buttons are bound through data binding in
 * onViewCreated, which BasePopup calls on each show.
 */
package app.popup

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.PopupElementsBinding

class ElementsPopup(context: Context, val listener: View.OnClickListener) : BasePopup(context, R.layout.popup_elements) {
    /**
     * The caller's listener runs first, while the popup is still showing; dismissal follows.
     */
    private fun handleClick(view: View) {
        listener.onClick(view)
        dismiss()
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        // If no binding can be obtained for the view, nothing is wired and the buttons do nothing.
        val b = DataBindingUtil.bind<PopupElementsBinding>(view) ?: return
        // This local listener shadows the constructor property, so every button routes through
        // handleClick and closes the popup.
        val listener = View.OnClickListener { handleClick(it) }
        b.elementButton1.setOnClickListener(listener)
        b.elementButton2.setOnClickListener(listener)
        b.elementButton3.setOnClickListener(listener)
        b.elementButton4.setOnClickListener(listener)
        b.elementButton5.setOnClickListener(listener)
        b.elementButton6.setOnClickListener(listener)
        b.elementButton7.setOnClickListener(listener)
        b.elementButton8.setOnClickListener(listener)
        b.elementButton9.setOnClickListener(listener)
        b.elementButton10.setOnClickListener(listener)
        b.elementButton11.setOnClickListener(listener)
        b.elementButton12.setOnClickListener(listener)
        b.elementButton13.setOnClickListener(listener)
        b.elementButton14.setOnClickListener(listener)
        b.elementButton15.setOnClickListener(listener)
    }

    /**
     * Replaces the wrap-content default; this is read from the BasePopup constructor.
     */
    override fun getWidth(): Int {
        return ViewGroup.LayoutParams.MATCH_PARENT
    }
}
