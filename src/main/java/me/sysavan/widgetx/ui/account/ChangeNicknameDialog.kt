/*
 * A dialog that lets the user edit their nickname, checks its length, and saves it in the
 * background, reporting the outcome through a callback. newInstance keeps the callback in a field
 * and puts the UserInfo into arguments, and onCreateDialog reads it back and wires both buttons.
 * Confirm either shows an error, runs SaveNicknameAction through SimpleAsync, or closes with a
 * false result.
 */
package me.sysavan.widgetx.ui.account

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import androidx.appcompat.app.AlertDialog
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.DialogFragment
import async.SimpleAsync
import me.sysavan.widgetx.R
import app.net.ErrorMessages
import app.entity.UserInfo
import app.net.ApiManager
import app.account.AccountManager
import me.sysavan.widgetx.databinding.DialogChangeNicknameBinding

/**
 * 提供一个编辑昵称的对话框
 */
class ChangeNicknameDialog : DialogFragment() {

    companion object Factory {
        const val USER_INFO = "user_info"

        /**
         * 创建一个对话框
         * @param userInfo UserInfo 用户信息
         * @param callback Function2<Boolean, UserInfo, Unit> 成功与否，成功则返回新的 userInfo
         */
        fun newInstance(userInfo: UserInfo, callback: (success: Boolean, newUserInfo: UserInfo) -> Unit): ChangeNicknameDialog =
            ChangeNicknameDialog()
                .apply {
                    this.callback = callback
                    arguments = Bundle().apply {
                        putParcelable(USER_INFO, userInfo)
                    }
                }
    }

    private lateinit var binding: DialogChangeNicknameBinding

    /**
     * The default does nothing, so the dialog still works if no callback was set.
     */
    private var callback: (Boolean, UserInfo) -> Unit = { _, _ -> }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        binding = DataBindingUtil.inflate<DialogChangeNicknameBinding>(
            LayoutInflater.from(context),
            R.layout.dialog_change_nickname,
            null,
            false
        )

        // The fragment must be created through newInstance; with no arguments this cast fails.
        val userInfo: UserInfo = arguments?.get(USER_INFO) as UserInfo
        binding.etNickname.setText(userInfo.nickname)

        binding.btnCancel.setOnClickListener { dismissAllowingStateLoss() }
        binding.btnConfirm.setOnClickListener {
            val nickname: String = binding.etNickname.text.toString()
            when {
                // Only lengths 3 to 16 are accepted. For example, "ab" (2) or a 17-character name
                // shows the error and leaves the dialog open.
                nickname.length < 3 || nickname.length > 16 ->
                    binding.tilNickname.error = getString(R.string.nickname_invalid)
                nickname.isNotEmpty() && nickname != userInfo.nickname ->
                    updateNickname(userInfo, nickname)
                else -> {
                    // A valid nickname equal to the current one saves nothing: the dialog closes
                    // and the callback gets false with the old userInfo.
                    dismiss()
                    callback(false, userInfo)
                }
            }
        }

        return AlertDialog.Builder(context!!)
            .setTitle(R.string.update_nickname)
            .setView(binding.root)
            .create()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun updateNickname(userInfo: UserInfo, nickname: String) {
        // Does nothing if the fragment has no context.
        context?.let { ctx ->
            SimpleAsync(ctx, SaveNicknameAction(nickname, userInfo))
                .onSuccess {
                    dismiss()
                    callback(true, userInfo)
                }
                .onError {
                    // 判断错误原因
                    val errorMsg = ErrorMessages.getErrorMessage(it.message, ctx)
                    // The dialog stays open with the error shown, so the user can edit and confirm
                    // again.
                    binding.tilNickname.error = errorMsg
                }
        }
    }

    private class SaveNicknameAction(
        private val nickname: String,
        private val userInfo: UserInfo
    ) : () -> Unit {

        private fun saveNickname() {
            // If the API returns null, userInfo is left unchanged and nothing is saved locally.
            ApiManager.updateNickname(nickname)?.let { modifyTime ->
                userInfo.apply {
                    this.modifyTime = modifyTime
                    this.nickname = nickname
                }
                    .also { AccountManager.saveUserInfo(it) }
            }
        }

        /**
         * Lets SimpleAsync run this action as a plain function.
         */
        override fun invoke() {
            saveNickname()
        }

    }
}
