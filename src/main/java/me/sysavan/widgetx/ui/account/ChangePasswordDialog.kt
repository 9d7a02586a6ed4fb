/*
 * Shows a password-change dialog for a given user and submits the change through ApiManager. The
 * create factory puts the UserInfo into the arguments under USER_INFO and sets the result
 * callback; onCreateDialog and updatePassword both depend on these. Confirm runs
 * validateAndSubmit, which checks the fields and then calls updatePassword. On success the user is
 * saved, the dialog closes and the callback gets true with the updated UserInfo; on error a toast
 * is shown.
 */
package me.sysavan.widgetx.ui.account

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.DialogFragment
import async.SimpleAsync
import app.io.PhoneUtils
import me.sysavan.widgetx.R
import app.entity.UserInfo
import me.sysavan.widgetx.databinding.DialogChangePasswordBinding
import app.net.ErrorMessages
import app.account.AccountManager
import app.net.ApiManager

class ChangePasswordDialog : DialogFragment() {
    private lateinit var binding: DialogChangePasswordBinding

    /**
     * Defaults to a no-op so invoking it never fails when the dialog was built without create.
     */
    private var callback: (Boolean, UserInfo) -> Unit = { _, _ -> }

    companion object {

        const val USER_INFO = "user_info"

        fun create(userInfo: UserInfo, callback: (Boolean, UserInfo) -> Unit): ChangePasswordDialog {
            val dialog = ChangePasswordDialog()
            dialog.callback = callback
            dialog.arguments = Bundle().apply {
                putParcelable(USER_INFO, userInfo)
            }
            return dialog
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val layoutInflater = LayoutInflater.from(context)
        binding = DataBindingUtil.inflate(layoutInflater, R.layout.dialog_change_password, null, false)
        // The cast fails if the arguments lack USER_INFO, so the dialog must be built through
        // create.
        val userInfo = arguments?.get(USER_INFO) as UserInfo
        // A null password flag counts as false, meaning the user has no password yet.
        binding.setHasPassword(userInfo.password ?: false)
        binding.btnCancel.setOnClickListener {
            dismissAllowingStateLoss()
        }
        binding.btnConfirm.setOnClickListener {
            validateAndSubmit(userInfo)
        }
        return AlertDialog.Builder(context!!)
                .setTitle(R.string.update_password)
                .setView(binding.root)
                .create()
    }

    private fun validateAndSubmit(userInfo: UserInfo) {
        val newPassword = binding.etNewPassword.text.toString()
        // Validation stops at the first failing field, sets that field's error and leaves the
        // dialog open.
        if (!PhoneUtils.isValidPassword(newPassword)) {
            binding.tilNewPassword.setError(getString(R.string.invalid_password))
            return
        }

        val confirmPassword = binding.etConfirmPassword.text.toString()
        if (confirmPassword != newPassword) {
            binding.tilConfirmPassword.setError(getString(R.string.confirm_password_error))
            return
        }
        // The old password gets no check here and is sent as typed, even when empty.
        val originPassword = binding.etOldPassword.text.toString()
        updatePassword(userInfo, newPassword, originPassword)
    }

    private fun updatePassword(userInfo: UserInfo, password: String, originPassword: String) {
        // Returns silently when the fragment is no longer attached.
        val context = context ?: return

        SimpleAsync(context, {
            // Only a successful change yields a modify time to store locally
            val modifyTime = ApiManager.changePassword(password, originPassword) ?: return@SimpleAsync
            userInfo.modifyTime = modifyTime
            // The same UserInfo object is changed and saved, so the callback receives these new
            // values.
            userInfo.password = true
            AccountManager.updateUser(userInfo)

        }).onSuccess {
            dismiss()
            callback(true, userInfo)
        }.onError {
            // ErrorMessages maps the exception message to display text, and the dialog stays open
            // for another try.
            val errorString = ErrorMessages.getMessage(it.message, context)
            Toast.makeText(this.context, errorString, Toast.LENGTH_SHORT).show()
        }
    }
}
