/*
 * Shows a bottom sheet where the user types an activation code and exchanges it for a Premium
 * through ApiManager. The layout is inflated with data binding, and its confirm and cancel buttons
 * call the handlers below. Confirm trims the text and hands it to submitCode, which runs the
 * lookup through SimpleAsync. On success the Premium goes to the callback given to newInstance and
 * the sheet closes. On failure a toast shows the resolved error and the sheet stays open for
 * another try, and each outcome is logged to analytics.
 */
package me.sysavan.widgetx.ui.account.premium

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.databinding.DataBindingUtil

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import app.analytics.UmengAnalytics as AnalyticsTracker
import app.io.KeyboardHelper
import app.model.Premium
import app.net.ApiManager
import app.net.resolveErrorMessage

import async.SimpleAsync

import kotlin.jvm.JvmStatic

import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.DialogActivationCodeBinding

class ActivationCodeFragment : BottomSheetDialogFragment() {
    companion object {
        @JvmStatic
        fun newInstance(callback: (Premium) -> Unit): ActivationCodeFragment {
            val fragment = ActivationCodeFragment()
            fragment.callback = callback
            return fragment
        }
    }

    /**
     * Held in a field rather than in the arguments bundle, so it exists only on the instance built
     * by newInstance.
     */
    private lateinit var callback: (Premium) -> Unit

    fun onConfirmClicked(binding: DialogActivationCodeBinding, view: View) {
        // Trimming turns input of only spaces into an empty string, which submitCode drops without
        // a request, though the confirm event is still tracked.
        val code = binding.tietCode.text.toString().trim()
        submitCode(code.toString())
        AnalyticsTracker.track(requireContext(), "activation_code_confirm", "label_premium")
    }

    fun onCancelClicked(view: View) {
        AnalyticsTracker.track(requireContext(), "activation_code_cancel", "label_premium")
        dismissAllowingStateLoss()
    }

    fun focusCodeInput(binding: DialogActivationCodeBinding) {
        binding.tietCode.requestFocus()
        KeyboardHelper.showKeyboard(requireContext(), binding.tietCode)
    }

    private fun submitCode(code: String) {
        if (code.isBlank()) {
            return
        }
        // A fragment detached from its activity has no context, and then nothing is sent.
        val ctx = context ?: return
        SimpleAsync(ctx) { ApiManager.getPromotionByCode(code) }
            .postResultSafely { premium ->
                AnalyticsTracker.track(ctx, "activation_code_successful", "label_premium")
                // The callback runs before the sheet closes; a sheet restored by the system has none.
                if (::callback.isInitialized) callback(premium!!)
                dismissAllowingStateLoss()
            }
            .setErrorHandler {
                AnalyticsTracker.track(requireContext(), "activation_code_fail", "label_premium")
                Toast.makeText(ctx, it.message.resolveErrorMessage(ctx), Toast.LENGTH_SHORT).show()
            }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // A tap outside the sheet no longer dismisses it, so a stray touch cannot close it
        // mid-entry.
        return super.onCreateDialog(savedInstanceState).apply { setCanceledOnTouchOutside(false) }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return DataBindingUtil.inflate<DialogActivationCodeBinding>(
            inflater,
            R.layout.dialog_activation_code,
            container,
            false
        ).apply {
            btnConfirm.setOnClickListener { onConfirmClicked(this, it) }
            btnCancel.setOnClickListener { onCancelClicked(it) }
            // Posting defers focus and the keyboard until the view has been laid out, instead of
            // requesting them while the layout is still being inflated.
            root.post { focusCodeInput(this) }
        }.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
