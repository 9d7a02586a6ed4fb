/*
 * Callback for a submitted string, which may be null.
 */
package app.progresspanel

interface TextListener {
    fun onTextSubmitted(text: String?)
}
