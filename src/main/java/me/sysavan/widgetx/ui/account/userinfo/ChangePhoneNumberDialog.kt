/*
 * Lets the user change their phone number in an alert dialog with fields for a new number and a
 * verification code. Typing enables the send-code button only for a valid number. Pressing it runs
 * PhoneNumberCheck through SimpleAsync, and a true result starts a 60-second countdown on the
 * button label. Confirm checks the number and code, then runs PhoneNumberUpdateTask; on success
 * the dialog dismisses and calls the callback given to newInstance. All listeners share the
 * binding created in onCreateDialog.
 */
package me.sysavan.widgetx.ui.account.userinfo

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.Dialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.animation.LinearInterpolator
import androidx.appcompat.app.AlertDialog
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.DialogFragment
import app.net.ApiManager
import async.SimpleAsync
import app.net.resolveErrorMessage
import app.util.dimAndDisable
import app.util.undimAndEnable
import me.sysavan.widgetx.R
import app.entity.UserInfo
import me.sysavan.widgetx.databinding.DialogChangePhoneNumberBinding
import app.io.PhoneUtils

class ChangePhoneNumberDialog : DialogFragment() {

    /**
     * Assigned only in onCreateDialog, so every listener and task below depends on that having run
     * first.
     */
    private lateinit var binding: DialogChangePhoneNumberBinding

    /**
     * Holds the running countdown, if any; sendCode cancels it before replacing it, so at most one
     * countdown drives the label.
     */
    private var animator: ValueAnimator? = null

    private val updateListener =
        ValueAnimator.AnimatorUpdateListener {
            if (isResumed) {
                val animatedFraction = it.animatedFraction
                // The label uses the animation fraction, not the animated int: fraction 0 gives
                // 60, 0.5 gives 30 and 1 gives 0 seconds. Updates are skipped while the dialog is
                // not resumed.
                val time = (60 - animatedFraction * 60).toInt()
                binding.btnSendCode.text = getString(R.string.send_code_xxx, time)
            }
        }

    private val endListener =
        object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // The button comes back when the end arrives while the dialog is added, also in the
                // background. cancel() from onDestroy of a dismissed dialog also ends here but is skipped.
                if (isAdded) {
                    binding.btnSendCode.text = getString(R.string.send_code)
                    binding.btnSendCode.isEnabled = true
                    binding.btnSendCode.alpha = 1f
                }
            }
        }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val layoutInflater = LayoutInflater.from(context)
        binding = DataBindingUtil.inflate(
            layoutInflater,
            R.layout.dialog_change_phone_number,
            null,
            false
        )
        // A missing USER_INFO entry throws here, so the dialog has to be created through
        // newInstance.
        val userInfo = arguments?.run {
            get(USER_INFO) as UserInfo
        }!!
        binding.apply {
            btnCancel.setOnClickListener {
                dismissAllowingStateLoss()
            }
            btnConfirm.setOnClickListener {
                submitPhoneUpdate(userInfo)
            }
            etPhoneNumber.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {

                }

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                // Runs on every edit, so the button's enabled state always follows whether the
                // current text is a valid number.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // 检测手机号码是否正确
                    val phoneValid = PhoneUtils.isPhoneValid(s.toString())
                    if (phoneValid) {
                        // 可以被点击
                        btnSendCode.undimAndEnable()
                    } else {
                        btnSendCode.dimAndDisable()
                    }
                }
            })
            // The button is disabled at once so repeated taps cannot start a second request; a
            // false result or an error re-enables it.
            btnSendCode.setOnClickListener {
                // 发送验证码逻辑
                binding.btnSendCode.dimAndDisable()
                sendCode()
            }
        }
        return AlertDialog
            .Builder(context!!)
            .setTitle(R.string.update_phone_number)
            .setView(binding.root)
            .create()
    }

    override fun onDestroy() {
        super.onDestroy()
        animator?.cancel()
    }


    /**
     * Returns without any message when the number is invalid or the code is shorter than 6
     * characters; for example, code "12345" does nothing.
     */
    private fun submitPhoneUpdate(userInfo: UserInfo) {
        // 获得输入的手机号码
        val phoneNumber = binding.etPhoneNumber.text.toString()

        val valid = PhoneUtils.isPhoneValid(phoneNumber)
        if (!valid) {
            return
        }
        // 获得输入的验证码
        val code = binding.etCode.text.toString()
        if (code.length < 6) {
            return
        }
        updatePhoneNumber(userInfo, phoneNumber, code)
    }

    private fun sendCode() {
        SimpleAsync(context!!, PhoneNumberCheck())
            .postResultSafely {
                // A null result throws at this point. True means the code was sent and the
                // countdown starts. False only re-enables the button so the user can retry.
                if (it!!) {
                    animator?.cancel()
                    animator = ValueAnimator
                        .ofInt(60, 0)
                        .apply {
                            interpolator = LinearInterpolator()
                            addUpdateListener(updateListener)
                            // 60,000 ms, so the label counts down one second per real second.
                            duration = 60 * 1000L
                            addListener(endListener)
                        }
                    animator?.start()
                } else {
                    binding.btnSendCode.undimAndEnable()
                }
            }
            .setErrorHandler {
                // 恢复按钮状态
                binding.btnSendCode.undimAndEnable()
                // The resolved message shows on the phone field's layout for 1000 ms, after which
                // a posted runnable clears it.
                binding.tilPhoneNumber.error = it.message.resolveErrorMessage(context!!)
                binding.root.postDelayed({
                    binding.tilPhoneNumber.error = null
                }, 1000)
            }
    }

    private fun updatePhoneNumber(userInfo: UserInfo, phoneNumber: String, code: String) {
        // Returns if the fragment is no longer attached, so no request starts.
        val context = context ?: return
        SimpleAsync(context, PhoneNumberUpdateTask(phoneNumber, code, userInfo))
            .postResultSafely {
                dismiss()
                // The callback gets the same UserInfo instance that PhoneNumberUpdateTask changes
                // in place, so it sees the new number after a successful update.
                callback.invoke(true, userInfo)
            }
            .setErrorHandler(ErrorToastHandler(context, this))
    }

    /**
     * Runs inside SimpleAsync and reads the phone field when invoked, not when the button was
     * pressed.
     */
    private inner class PhoneNumberCheck : () -> Boolean? {
        override fun invoke(): Boolean? {
            val phoneNumber = binding.etPhoneNumber.text.toString()
            val newPhoneNumber = ApiManager.isNewPhoneNumber(phoneNumber)
            // A false result from isNewPhoneNumber aborts with this message key, which
            // resolveErrorMessage turns into text in the error handler.
            if (!newPhoneNumber) {
                throw RuntimeException("is_not_new_phone_number")
            }
            // 发送验证码
            return ApiManager.sendPhoneCode(phoneNumber)
        }
    }


    /**
     * A no-op until newInstance sets it.
     */
    private var callback: (Boolean, UserInfo) -> Unit = { _, _ -> }

    companion object {

        const val USER_INFO = "user_info"

        /**
         * Stores userInfo as a parcelable under USER_INFO and keeps the callback in a field.
         */
        fun newInstance(
            userInfo: UserInfo, callback: (Boolean, UserInfo) -> Unit
        ): ChangePhoneNumberDialog {
            return ChangePhoneNumberDialog().apply {
                this.callback = callback
                arguments = Bundle().apply {
                    putParcelable(USER_INFO, userInfo)
                }
            }
        }
    }

}
