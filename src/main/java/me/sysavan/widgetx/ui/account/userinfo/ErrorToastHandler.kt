/*
 * Shows an async task's exception as a short toast, turning its message into text with
 * resolveErrorMessage and using the dialog's context.
 */
package me.sysavan.widgetx.ui.account.userinfo

import android.content.Context
import android.widget.Toast
import app.net.resolveErrorMessage

class ErrorToastHandler(
    private val context: Context,
    private val dialog: ChangePhoneNumberDialog
) : (Exception) -> Unit {
    override fun invoke(error: Exception) {
        Toast.makeText(
            dialog.context,
            error.message.resolveErrorMessage(context),
            Toast.LENGTH_SHORT
        ).show()
    }
}
