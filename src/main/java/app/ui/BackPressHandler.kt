/*
 * One-method interface a fragment implements to answer back-key presses with a Boolean.
 */
package app.ui

/**
 * Lets a fragment intercept the back key. BaseActivity asks the registered handlers, newest first,
 * and stops at the first one that returns true.
 */
interface BackPressHandler {
    fun onBackPressed(): Boolean
}
