/*
 * Shows a bottom sheet that prices a purchase from a Premium passed in the arguments and offers
 * one button for each pay type. onCreateView computes the price and wires the buttons. A click
 * runs PurchaseRequestSupplier through SimpleAsync and hands the resulting order to a parent
 * PremiumFragment, then closes the sheet. Build it with newInstance, because without arguments
 * nothing is wired.
 */
package me.sysavan.widgetx.ui.account.premium

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.core.view.children
import androidx.databinding.DataBindingUtil
import app.analytics.UmengAnalytics as AnalyticsTracker
import async.SimpleAsync
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import app.net.resolveErrorMessage
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.DialogForeverPremiumBinding
import app.model.Premium
import app.pay.PayTypeFormatter
import app.util.showToast
import app.view.gone

class ForeverPremiumDialogFragment : BottomSheetDialogFragment() {

    private lateinit var binding: DialogForeverPremiumBinding

    /**
     * Shared by both SimpleAsync callbacks so either one can dismiss it.
     */
    private var progressDialog: ProgressDialog? = null

    companion object {
        const val ARG_PREMIUM = "premium"
        const val ARG_PAY_TYPES = "pay_types"

        @JvmStatic
        fun newInstance(
            premium: Premium,
            payTypes: Array<String>
        ): ForeverPremiumDialogFragment {
            return ForeverPremiumDialogFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(ARG_PREMIUM, premium)
                    putStringArray(ARG_PAY_TYPES, payTypes)
                }
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding =
            DataBindingUtil.inflate(inflater, R.layout.dialog_forever_premium, container, false)

        // With no arguments or no premium, the layout is returned unwired and every pay-type
        // button stays visible.
        val args = arguments ?: return binding.root
        val premium = args.getParcelable<Premium>(ARG_PREMIUM) ?: return binding.root
        val duration = premium.duration ?: 0
        val count = premium.unitPrice * 36
        // whole 31-day months, using integer division
        val months = (duration / 31).toFloat()
        // Example: unitPrice 10 and duration 62 give months 2, count 360 and rawPrice 340.
        val rawPrice = count - premium.unitPrice * months
        // Rounds to two decimals through formatting; if the text does not parse, as with a comma
        // decimal separator in the default locale, the unrounded value is used.
        val price = String.format("%.2f", rawPrice).toFloatOrNull() ?: rawPrice
        binding.tvCount.text = getString(
            R.string.forever_premium_count,
            premium.unitPrice * months
        )

        val ctp = requireContext()

        val payTypes = args.getStringArray(ARG_PAY_TYPES)
        // Pay type i goes to child i of layoutPayType, so that child must be a Button and there
        // must be at least as many children as pay types.
        payTypes?.forEachIndexed { index, payType ->
            val button = binding.layoutPayType.getChildAt(index) as Button
            button.text = PayTypeFormatter.getPayTypeName(ctp, payType)
            button.setOnClickListener {
                // The offset is 1116 minus duration; for duration 62 that is 1054.
                startPurchase(price, 1116 - duration, payType)
            }
        }
        // Children beyond the number of pay types are hidden, so with no pay types every child is
        // hidden.
        binding.layoutPayType.children.forEachIndexed { index, view ->
            if (index >= (payTypes?.size ?: 0)) {
                view.gone()
            }
        }

        return binding.root
    }

    private fun startPurchase(price: Float, offset: Int, payType: String) {
        val ctp = requireContext()
        AnalyticsTracker.logEvent(requireContext(), "forever_pay_clicked", "label_premium")
        progressDialog = ProgressDialog.show(ctp, null, getString(R.string.request_order_message))
        SimpleAsync(ctp, PurchaseRequestSupplier(price, payType, offset))
            .postResultSafely {
                progressDialog?.dismiss()
                (parentFragment as? PremiumFragment)?.startPurchase(it!!, payType)
                // Posted so the dialog closes after startPurchase has been called.
                binding.root.post {
                    dismissAllowingStateLoss()
                }
            }.setErrorHandler {
                progressDialog?.dismiss()
                showToast(ctp, resolveErrorMessage(it.message, ctp))
                // On failure the sheet closes right after the toast.
                dismissAllowingStateLoss()
            }
    }
}
