package me.sysavan.widgetx.widget.image.fragments

/**
 * One shared instance serves every caller that needs an exception handler.
 */
object IgnoreErrorHandler : (Exception) -> Unit {
    override fun invoke(p1: Exception) {
        onError(p1)
    }

    // Errors are deliberately swallowed here.
    fun onError(e: Exception) = Unit
}
