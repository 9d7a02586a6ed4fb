/*
 * An error handler that drops every exception passed to it.
 */
package me.sysavan.widgetx.widget.gif

object GifWidgetIgnoreError : (Exception) -> Unit {
    override fun invoke(it: Exception) {
        // 忽略任何错误
    }

}
