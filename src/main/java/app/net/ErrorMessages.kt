/*
 * Maps a raw error message to display text. The same mapping is offered as a top-level function,
 * as a String? extension and through an object.
 */
package app.net

import android.content.Context
import me.sysavan.widgetx.R

/**
 * The text to show for an error message from the server or a task: a missing message reads as
 * unknown error, an expired login as the login-expired text, any other message is shown as it is.
 */
fun resolveErrorMessage(message: String?, context: Context): String = when (message) {
    // An empty string counts as missing, so "" also gives the unknown error text.
    null, "" -> context.getString(R.string.unknown_error)
    "token_expired" -> context.getString(R.string.token_expired_message)
    else -> message
}

/**
 * JvmName keeps this extension from clashing on the JVM with the two-argument function of the same
 * name.
 */
@JvmName("resolveErrorMessageOf")
fun String?.resolveErrorMessage(context: Context): String = resolveErrorMessage(this, context)

/** The same text, for callers that ask an object for it. */
object ErrorMessages {
    fun getMessage(message: String?, context: Context): String = resolveErrorMessage(message, context)

    fun getErrorMessage(message: String?, context: Context): String = resolveErrorMessage(message, context)
}
