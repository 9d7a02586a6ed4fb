/*
 * Declares the five host lifecycle callbacks that widget components receive.
 */
package app.widget

interface WidgetLifecycle {

    fun onStart()

    fun onResume()

    fun onPause()

    fun onStop()

    fun onDestroy()

}
