/*
 * Lets the user set or change the account password in a dialog. Factory.create puts the UserInfo
 * in the arguments and keeps the callback, and onCreateDialog reads it back and tells the layout
 * binding whether a password already exists. Confirming validates the new password, then its
 * confirmation, then sends the new and old passwords through PasswordUpdateTask on SimpleAsync.
 * The success block closes the dialog and calls back with true, while failures appear as a toast
 * and leave the dialog open.
 */
package me.sysavan.widgetx.ui.account.userinfo

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.DialogFragment
import app.entity.UserInfo
import app.io.PhoneUtils
import app.net.ApiManager
import app.net.resolveErrorMessage
import async.SimpleAsync
import app.account.AccountManager
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.DialogChangePasswordBinding

class ChangePasswordDialog : DialogFragment() {

    private lateinit var binding: DialogChangePasswordBinding

    private var callback: (Boolean, UserInfo) -> Unit = { _, _ -> }

    private fun onCancelClick(view: View) = dismissAllowingStateLoss()

    private fun onSaveClick(userInfo: UserInfo, view: View) {
        submitPassword(userInfo)
    }

    /**
     * Checks run in order and stop at the first failure, so only one field error is set per click;
     * the old password is passed on without any local check.
     */
    private fun submitPassword(userInfo: UserInfo) {
        val newPassword = binding.etNewPassword.text.toString()
        // 检测密码合法性
        if (!PhoneUtils.isPasswordValid(newPassword)) {
            binding.tilNewPassword.error = getString(R.string.invalid_password)
            return
        }
        val confirmPassword = binding.etConfirmPassword.text.toString()
        // Example: a new password "abc12345" that passed isPasswordValid, with confirmation
        // "abc1234", sets the confirmation error and sends no request.
        if (confirmPassword != newPassword) {
            binding.tilConfirmPassword.error = getString(R.string.confirm_password_error)
            return
        }
        val oldPassword = binding.etOldPassword.text.toString()
        updatePassword(userInfo, newPassword, oldPassword)
    }

    /**
     * 更新密码
     */
    private fun updatePassword(userInfo: UserInfo, newPassword: String, oldPassword: String) {
        context?.let { context ->
            SimpleAsync(context, PasswordUpdateTask(newPassword, oldPassword, userInfo))
                .postResultSafely {
                    dismiss()
                    callback(true, userInfo)
                }.setErrorHandler(PasswordErrorHandler(context, this))
        }
    }

    /**
     * 更新密码任务
     */
    private class PasswordUpdateTask(
        private val newPassword: String,
        private val oldPassword: String,
        private val userInfo: UserInfo
    ) : () -> Unit {
        override fun invoke() {
            // The returned value becomes modifyTime, and on null nothing is updated or saved;
            // setting password to true makes later dialogs built from this object report an
            // existing password.
            ApiManager.changePassword(newPassword, oldPassword)?.also { time ->
                userInfo.modifyTime = time
                userInfo.password = true
                // 保存UserInfo
                AccountManager.saveUserInfo(userInfo)
            }
        }
    }

    /**
     * 修改密码失败
     */
    private class PasswordErrorHandler(
        private val context: Context,
        private val dialog: ChangePasswordDialog
    ) : (Exception) -> Unit {
        /**
         * The message is resolved with the context captured when the handler was created, while
         * the toast is shown with the dialog's current context.
         */
        override fun invoke(message: Exception) {
            Toast.makeText(
                dialog.context,
                resolveErrorMessage(message.message, context),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = LayoutInflater.from(context)
        binding = DataBindingUtil.inflate(inflater, R.layout.dialog_change_password, null, false)
        val userInfo = arguments?.get(ARG_USER_INFO) as UserInfo
        // A null password flag counts as no existing password.
        binding.setHasPassword(userInfo.password ?: false)
        binding.btnCancel.setOnClickListener { onCancelClick(it) }
        binding.btnConfirm.setOnClickListener { onSaveClick(userInfo, it) }
        return AlertDialog.Builder(context!!)
            .setTitle(R.string.update_password)
            .setView(binding.root)
            .create()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object Factory {

        const val ARG_USER_INFO = "user_info"

        fun create(
            userInfo: UserInfo,
            updateCallback: (Boolean, UserInfo) -> Unit
        ) = ChangePasswordDialog().apply {
            this.callback = updateCallback
            arguments = Bundle().apply {
                putParcelable(ARG_USER_INFO, userInfo)
            }
        }
    }

}
