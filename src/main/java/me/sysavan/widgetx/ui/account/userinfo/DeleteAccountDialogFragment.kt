/*
 * Shows a dialog that confirms deletion of the signed-in account, using a UserInfo passed through
 * the fragment arguments. create() stores that UserInfo in the arguments bundle, and
 * onCreateDialog reads it back to choose the tip text and the check the confirm button applies.
 * Once the input passes, deleteAccount sends the request on the IO dispatcher and handles the
 * result on the main thread. On success it logs out and finishes the host activity with RESULT_OK.
 * On failure it shows the error under the password field or as a toast.
 */
package me.sysavan.widgetx.ui.account.userinfo

import app.account.AccountManager
import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import app.net.ApiException
import app.net.ApiManager
import app.entity.UserInfo
import app.net.resolveErrorMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.DialogDeleteAccountBinding
import me.sysavan.widgetx.ui.common.CommonActivity
import app.util.showToast
import app.io.PhoneUtils
import app.view.visible

class DeleteAccountDialogFragment : DialogFragment() {

    companion object {

        /**
         * Bundle key that create() writes and onCreateDialog reads the UserInfo under.
         */
        const val USER_INFO_KEY = "user_info"

        fun create(userInfo: UserInfo): DeleteAccountDialogFragment {
            return DeleteAccountDialogFragment().apply {
                arguments = Bundle().apply { putParcelable(USER_INFO_KEY, userInfo) }
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        val binding = DialogDeleteAccountBinding.inflate(LayoutInflater.from(context))
        // The cast throws if no UserInfo was stored under USER_INFO_KEY, so the fragment must be
        // built through create().
        val userInfo = arguments?.get(USER_INFO_KEY) as UserInfo

        // Opens the feedback screen and closes the dialog; deleteAccount shows this button when
        // the server refuses to delete a premium account.
        binding.btnConnect.setOnClickListener {
            CommonActivity.startFromFragment(this@DeleteAccountDialogFragment, "FeedbackFragment")
            dismissAllowingStateLoss()
        }
        // The same password flag decides below whether the input is checked as a password or as
        // the typed confirmation phrase.
        binding.tvTip.text = if (userInfo.password == true) {
            getString(R.string.confirm_password)
        } else {
            getString(R.string.input_confirm_delete_account_tip)
        }

        binding.btnCancel.setOnClickListener {
            dismissAllowingStateLoss()
        }

        binding.btnConfirm.setOnClickListener {
            val text = binding.etPassword.text.toString()
            // Accounts with a password must enter it; others must type the confirmation message
            if (userInfo.password == true) {
                // A badly formed password shows an error under the field and sends no request.
                if (!PhoneUtils.isValidPassword(text)) {
                    binding.tilPassword.error = getString(R.string.invalid_password)
                    return@setOnClickListener
                }
            } else {
                // Anything other than the exact confirmation string is ignored, with no error
                // shown.
                if (text != getString(R.string.confirm_delete_account_message)) {
                    return@setOnClickListener
                }
            }
            // verify is true only when password is exactly true, so a null flag counts as no
            // password.
            deleteAccount(binding, userInfo.password == true)
        }

        return AlertDialog.Builder(context)
            .setTitle(R.string.delete_account)
            .setView(binding.root)
            .create()
    }

    private fun deleteAccount(binding: DialogDeleteAccountBinding, verify: Boolean) {
        lifecycleScope.launch(Dispatchers.Main) {
            try {
                val password = binding.etPassword.text.toString()
                val result = withContext(Dispatchers.IO) {
                    // The password is only sent when the account has one
                    ApiManager.deleteAccount(if (password.isBlank() || !verify) null else password)
                }

                // The request can finish after the dialog is gone, so the code checks the
                // lifecycle before it touches the activity; a false result does nothing.
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED) && result) {
                    AccountManager.logout()
                    // With no activity attached, the coroutine simply returns.
                    activity?.let {
                        it.setResult(Activity.RESULT_OK)
                        it.finish()
                    } ?: return@launch
                }
            } catch (e: Exception) {
                // The error path uses the same lifecycle guard before it touches views or the
                // activity.
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                    activity?.also {
                        if (e is ApiException) {
                            binding.tilPassword.error = resolveErrorMessage(e.message, it)
                            // Only this exact server message shows the contact button.
                            if (e.message == "cannot_delete_premium_account") {
                                binding.btnConnect.visible()
                            }
                        } else {
                            it.showToast(R.string.unknown_error)
                        }
                    }
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
