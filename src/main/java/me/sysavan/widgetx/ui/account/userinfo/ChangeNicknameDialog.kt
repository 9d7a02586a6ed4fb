/*
 * Lets the user rename their account nickname in a dialog built from a data-bound layout.
 * Factory.create stores the UserInfo in the arguments and keeps the caller's callback.
 * onCreateDialog reads that UserInfo back, prefills the field and wires both buttons. Saving
 * checks the length, then either closes at once with callback(false) when the name is unchanged,
 * or runs NicknameUpdateTask through SimpleAsync. The SimpleAsync success block closes the dialog
 * with callback(true), and its error handler writes the reason under the field.
 */
package me.sysavan.widgetx.ui.account.userinfo

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.DialogFragment
import app.entity.UserInfo
import app.net.ApiManager
import app.net.resolveErrorMessage
import async.SimpleAsync
import app.account.AccountManager
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.DialogChangeNicknameBinding

/**
 * 修改名称对话框
 */
class ChangeNicknameDialog : DialogFragment() {

    private lateinit var binding: DialogChangeNicknameBinding

    /**
     * Receives whether the nickname was changed, together with the same UserInfo object that the
     * update task edits in place; it does nothing unless set through Factory.create.
     */
    private var callback: (Boolean, UserInfo) -> Unit = { _, _ -> }

    private fun onCancelClick(view: View) = dismissAllowingStateLoss()

    @Suppress("UNUSED_PARAMETER")
    private fun onSaveClick(userInfo: UserInfo, view: View) {
        val nickName = binding.etNickname.text.toString()
        // Accepts 3 to 16 characters inclusive: "ab" (2) shows the error and sends nothing, while
        // "abc" (3) passes.
        if (nickName.length < 3 || nickName.length > 16) {
            binding.tilNickname.error = getString(R.string.nickname_invalid)
            return
        }
        // An unchanged name skips the network call and reports false to the callback.
        if (nickName.isNotEmpty() && nickName != userInfo.nickname) {
            updateNickname(userInfo, nickName)
        } else {
            dismiss()
            callback(false, userInfo)
        }
    }

    /**
     * 修改用户名称
     */
    private fun updateNickname(userInfo: UserInfo, nickname: String) {
        context?.let { context ->
            SimpleAsync(context, NicknameUpdateTask(nickname, userInfo))
                .postResultSafely {
                    dismiss()
                    callback(true, userInfo)
                }.setErrorHandler(NicknameErrorHandler(context, this))
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = LayoutInflater.from(context)
        binding = DataBindingUtil.inflate(inflater, R.layout.dialog_change_nickname, null, false)
        // The cast fails when no UserInfo argument is present, so the dialog must be built with
        // Factory.create.
        val userInfo = arguments?.get(ARG_USER_INFO) as UserInfo
        binding.etNickname.setText(userInfo.nickname)
        binding.btnCancel.setOnClickListener { onCancelClick(it) }
        binding.btnConfirm.setOnClickListener { onSaveClick(userInfo, it) }
        return AlertDialog.Builder(context!!)
            .setTitle(R.string.update_nickname)
            .setView(binding.root)
            .create()
    }

    /**
     * 更新昵称任务
     */
    private class NicknameUpdateTask(
        private val nickname: String,
        private val userInfo: UserInfo
    ) : () -> Unit {
        override fun invoke() {
            // A null result leaves the user info as it was and saves nothing; otherwise the
            // returned value becomes modifyTime before the object is persisted.
            ApiManager.updateNickname(nickname)?.also {
                userInfo.modifyTime = it
                userInfo.nickname = nickname
                // 保存用户信息
                AccountManager.saveUserInfo(userInfo)
            }
        }
    }

    /**
     * 修改用户名失败
     */
    private class NicknameErrorHandler(
        private val context: Context,
        private val dialog: ChangeNicknameDialog
    ) : (Exception) -> Unit {
        override fun invoke(message: Exception) {
            val reason = resolveErrorMessage(message.message, context)
            // Shows the failure under the nickname field instead of closing, so the user can edit
            // and retry.
            dialog.binding.tilNickname.error = reason
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object Factory {

        const val ARG_USER_INFO = "user_info"

        fun create(userInfo: UserInfo, callback: (Boolean, UserInfo) -> Unit) =
            ChangeNicknameDialog().apply {
                this.callback = callback
                arguments = Bundle().apply { putParcelable(ARG_USER_INFO, userInfo) }
            }
    }

}
