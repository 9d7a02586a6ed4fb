/*
 * Base for popups that inflate a layout into a focusable PopupWindow that dismisses on outside
 * touches. Both show methods call onViewCreated on the content view before showing it. Subclasses
 * hook onViewCreated to wire up views and may override getWidth/getHeight to size the window.
 */
package app.popup

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import androidx.core.widget.PopupWindowCompat
import app.util.dpToPx

open class BasePopup(private val context: Context, resId: Int) {
    /**
     * Inflated with no parent, so the root's XML layout params are ignored and the window size
     * comes from getWidth/getHeight.
     */
    private val contentView: View = LayoutInflater.from(context).inflate(resId, null)
    /**
     * getWidth/getHeight run during base construction, so overrides must not read subclass
     * properties, which are still uninitialized then.
     */
    private val popupWindow = PopupWindow(contentView, getWidth(), getHeight())

    init {
        val popupWindow = popupWindow
        popupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        popupWindow.isFocusable = true
        popupWindow.isOutsideTouchable = true
        // Elevation of 2 dp, converted to pixels with dpToPx.
        popupWindow.elevation = dpToPx(contentView, 2)
    }

    open fun onViewCreated(view: View) {

    }

    open fun getWidth() = ViewGroup.LayoutParams.WRAP_CONTENT

    open fun getHeight() = ViewGroup.LayoutParams.WRAP_CONTENT

    fun dismiss() {
        popupWindow.dismiss()
    }

    fun getContext(): Context {
        return context
    }

    fun getPopupWindow(): PopupWindow {
        return popupWindow
    }

    fun getContentView(): View {
        return contentView
    }

    fun showAsDropDown(anchor: View) {
        onViewCreated(contentView)
        // Shows the popup below the anchor, aligned to the anchor's end edge with no offset.
        PopupWindowCompat.showAsDropDown(popupWindow, anchor, 0, 0, Gravity.END)
    }

    fun showAsDropDownOverlap(anchor: View) {
        onViewCreated(contentView)
        // With overlap on, the window covers the anchor instead of sitting beneath it.
        PopupWindowCompat.setOverlapAnchor(popupWindow, true)
        PopupWindowCompat.showAsDropDown(popupWindow, anchor, 0, 0, Gravity.END)
    }
}
