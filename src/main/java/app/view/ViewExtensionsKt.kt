package app.view

import android.view.View

fun View.gone() {
    visibility = View.GONE
}

/**
 * Hides the view but keeps its layout space, unlike gone().
 */
fun View.invisible() {
    visibility = View.INVISIBLE
}

fun View.visible() {
    visibility = View.VISIBLE
}
