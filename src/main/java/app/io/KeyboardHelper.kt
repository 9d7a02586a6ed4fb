/*
 * Gets the InputMethodManager from a context to show the keyboard for a view or hide it for a
 * window. The other names forward to these two.
 */
package app.io

import android.content.Context
import android.view.View
import android.view.Window
import android.view.inputmethod.InputMethodManager

/**
 * Shows and hides the soft keyboard.
 */
object KeyboardHelper {

    fun showKeyboard(context: Context?, view: View) {
        // A null context or a missing service makes the call do nothing instead of throwing.
        val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    fun hideKeyboard(context: Context, window: Window) {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Hiding uses the decor view's token, so it addresses the whole window whichever view
        // holds focus.
        imm.hideSoftInputFromWindow(window.decorView.windowToken, 0)
    }

    /** The first of views that has focus, or null. */
    fun findFocusedView(context: Context, vararg views: View): View? = views.firstOrNull { it.hasFocus() }

    fun showSoftInput(context: Context?, view: View) = showKeyboard(context, view)

    fun show(context: Context?, view: View) = showKeyboard(context, view)

    fun hideSoftInput(context: Context, window: Window) = hideKeyboard(context, window)

    fun hide(context: Context, window: Window) = hideKeyboard(context, window)
}
