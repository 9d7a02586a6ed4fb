/*
 * Shows a bottom sheet announcing a discount that the user cannot swipe or tap away. The discount
 * value travels from newInstance through the fragment arguments into a string resource message,
 * and the number inside that message is drawn red and bold. Each of the two buttons logs an
 * analytics event and closes the sheet. The premium button also asks a parent MainFragment to open
 * the premium screen.
 */
package me.sysavan.widgetx.ui.common

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import app.analytics.UmengAnalytics as AnalyticsTracker
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.DialogDiscountPopupBinding
import me.sysavan.widgetx.ui.MainFragment

class DiscountPopupDialogFragment : BottomSheetDialogFragment() {

    companion object {
        private const val DISCOUNT = "discount"

        /**
         * The value goes into the arguments bundle rather than a field, so it survives fragment
         * recreation.
         */
        fun newInstance(discount: Int): DiscountPopupDialogFragment {
            val args = Bundle()
            args.putInt(DISCOUNT, discount)
            val fragment = DiscountPopupDialogFragment()
            fragment.arguments = args
            return fragment
        }
    }

    private lateinit var binding: DialogDiscountPopupBinding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // With this off, back presses and outside taps are ignored, so the sheet closes only
        // through the two buttons.
        isCancelable = false
        binding = DataBindingUtil.inflate(inflater, R.layout.dialog_discount_popup, null, false)
        val discountValue = arguments?.getInt(DISCOUNT)
        val contentText = getString(R.string.discount_message, discountValue)

        binding.tvTip.text = SpannableString(contentText).apply {
            val discountValueString = discountValue.toString()
            // Only the first match in the message is styled.
            val start = indexOf(discountValueString, ignoreCase = false)
            // Highlight the number together with the character that follows it
            val end = start + discountValueString.length + 1
            // For example, discount 30 found at index 10 gives a span from 10 to 13.
            setSpan(ForegroundColorSpan(Color.RED), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        binding.btnDismiss.setOnClickListener {
            AnalyticsTracker.trackEvent(it.context, "label_discount_popup", "discount_popup_dismiss")
            // This lets the sheet close even after the host's state has been saved.
            dismissAllowingStateLoss()
        }
        // The safe cast skips opening premium when the parent is not a MainFragment, but the sheet
        // is still dismissed.
        binding.btnPremium.setOnClickListener {
            AnalyticsTracker.trackEvent(it.context, "label_discount_popup", "discount_popup_premium")
            (parentFragment as? MainFragment)?.openPremium()
            dismissAllowingStateLoss()
        }
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
