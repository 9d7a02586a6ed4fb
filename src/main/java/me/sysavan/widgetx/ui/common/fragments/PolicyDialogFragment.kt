/*
 * Shows a non-cancelable bottom sheet whose message embeds the privacy policy and agreement titles
 * as blue links. Each link logs an analytics event and opens the matching URL in
 * PolicyWebFragment. The agree and disagree buttons are routed to the host activity through
 * Callback. Agree sets policy_dialog to false, calls setupAnalytics, notifies the host and
 * dismisses; disagree only notifies the host and leaves the sheet open.
 */
package me.sysavan.widgetx.ui.common.fragments

import app.analytics.UmengAnalytics as AnalyticsTracker
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.DialogPolicyBinding
import app.net.ApiManager
import app.prefs.putBoolean2

class PolicyDialogFragment : BottomSheetDialogFragment(), View.OnClickListener {
    interface Callback {
        fun onDisagree()

        fun onAgree()
    }

    companion object {
        fun createInstance(): PolicyDialogFragment {
            return PolicyDialogFragment().apply {
                arguments = Bundle().apply {}
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val binding = DataBindingUtil.inflate<DialogPolicyBinding>(
            inflater, R.layout.dialog_policy, container, false
        )
        isCancelable = false
        val app = getString(R.string.app_name)
        val privacy = getString(R.string.privacy_policy)
        val agreement = getString(R.string.agreement)
        // The three titles are substituted into policy_message, and the spans below are placed by
        // searching that result for the privacy and agreement strings.
        val policy = getString(R.string.policy_message, app, privacy, agreement)
        // 使用 SpannableString 创建相应的 ClickableSpan
        val content = SpannableString(policy).apply {
            // indexOf finds the first match, so for a message "Read Privacy and Terms" the privacy
            // span covers 5 to 12; if the title is absent from the message, indexOf returns -1 and
            // setSpan throws.
            val startPrivacy = indexOf(privacy)
            setSpan(
                createPrivacySpan(),
                startPrivacy,
                startPrivacy + privacy.length,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )
            // The colour span shares the clickable span's range, so the link text shows blue.
            setSpan(
                ForegroundColorSpan(Color.BLUE),
                startPrivacy,
                startPrivacy + privacy.length,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )
            val startAgreement = indexOf(agreement)
            setSpan(
                createAgreementSpan(),
                startAgreement,
                startAgreement + agreement.length,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )
            setSpan(
                ForegroundColorSpan(Color.BLUE),
                startAgreement,
                startAgreement + agreement.length,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )
        }
        binding.tvMessage.text = content
        // Without LinkMovementMethod the ClickableSpans would not receive taps.
        binding.tvMessage.movementMethod = LinkMovementMethod.getInstance()
        binding.tvTitle.setText(R.string.policy_dialog_title)
        binding.btnAgreePolicy.setText(R.string.agree_policy)
        binding.btnAgreePolicy.setOnClickListener(this)
        binding.btnDisagreePolicy.setText(R.string.disagree_policy)
        binding.btnDisagreePolicy.setOnClickListener(this)
        return binding.root
    }

    private fun createPrivacySpan(): ClickableSpan {
        return object : ClickableSpan() {
            override fun onClick(widget: View) {
                AnalyticsTracker.trackEvent(
                    widget.context,
                    "dialog_click_privacy_policy",
                    "label_policy_dialog"
                )
                // requireActivity throws if the sheet is no longer attached when the link is
                // tapped.
                PolicyWebFragment.openPolicy(requireActivity(), ApiManager.getPolicyUrl())
            }
        }
    }

    private fun createAgreementSpan(): ClickableSpan {
        return object : ClickableSpan() {
            override fun onClick(widget: View) {
                AnalyticsTracker.trackEvent(
                    widget.context,
                    "dialog_click_agreement",
                    "label_policy_dialog"
                )
                PolicyWebFragment.openPolicy(requireActivity(), ApiManager.getAgreementUrl())
            }
        }
    }

    /**
     * The host activity must implement Callback; any other host makes an agree or disagree tap
     * throw.
     */
    private fun requireCallback(): Callback {
        if (activity is Callback) {
            return activity as Callback
        }
        throw RuntimeException()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // Disagree does not dismiss, and the sheet is not cancelable, so it stays open after
            // the callback unless the host closes it.
            R.id.btn_disagree_policy -> requireCallback().onDisagree()
            R.id.btn_agree_policy -> {
                // The flag is written and analytics set up before onAgree runs, and the sheet is
                // dismissed last.
                v?.let {
                    "policy_dialog".putBoolean2(false)
                    AnalyticsTracker.setupAnalytics(it.context)
                    requireCallback().onAgree()
                    dismissAllowingStateLoss()
                }
            }
        }
    }
}
