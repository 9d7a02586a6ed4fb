/*
 * Logs an exception's message and the exception itself, tagged with the multi-block widget
 * companion.
 */
package me.sysavan.widgetx.widget.multiblock

import app.util.error

object ErrorLogConsumer : (Exception) -> Unit {
    override fun invoke(p1: Exception) {
        logError(p1)
    }

    fun logError(e: Exception) = error(MultiBlockWidget.Companion, e.message, e)
}
