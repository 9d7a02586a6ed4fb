/*
 * Shows a caught exception's message on the fragment, or the unknown_error string when the message
 * is null.
 */
package me.sysavan.widgetx.ui.resource

import me.sysavan.widgetx.R

/**
 * 错误处理器类
 */
class ErrorHandler(
    private val fragment: ResourceFragment
) : Function1<Exception, Unit> {
    override fun invoke(error: Exception) {
        fragment.showError(error.message ?: fragment.getString(R.string.unknown_error))
    }
}
