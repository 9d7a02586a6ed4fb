/*
 * Presents a bottom sheet with a price and one button per payment type. Picking a type creates an
 * order through ApiManager and passes that order, with the chosen type, to the caller's callback.
 * newInstance stores price, month count and pay types in arguments and the callback in a field,
 * and onCreateView reads them back to label and wire the buttons. Clicks reach requestOrder, which
 * tracks the plan, shows a progress dialog and runs the request with SimpleAsync. Both outcomes
 * dismiss the progress dialog, but only success closes the sheet.
 */
package me.sysavan.widgetx.ui.account.premium

import android.annotation.SuppressLint
import android.app.Dialog
import android.app.ProgressDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.core.view.children
import androidx.databinding.DataBindingUtil

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import app.analytics.UmengAnalytics as AnalyticsTracker
import app.model.Order
import app.net.ApiManager
import app.pay.PayTypeFormatter
import app.util.showToastText
import app.view.gone
import app.net.resolveErrorMessage

import async.SimpleAsync

import kotlin.jvm.JvmStatic

import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.DialogPayTypeBinding

class PayTypeFragment : BottomSheetDialogFragment() {
    companion object {
        const val ARG_PRICE = "price"
        const val ARG_MONTH_COUNT = "month_count"
        const val ARG_PAY_TYPES = "pay_types"

        @JvmStatic
        fun newInstance(
            price: Float,
            payTypes: Array<String>,
            monthCount: Int,
            callback: (order: Order, payType: String) -> Unit
        ): PayTypeFragment {
            val fragment = PayTypeFragment()
            fragment.callback = callback
            val args = Bundle()
            args.putFloat(ARG_PRICE, price)
            args.putStringArray(ARG_PAY_TYPES, payTypes)
            args.putInt(ARG_MONTH_COUNT, monthCount)
            fragment.arguments = args
            return fragment
        }
    }

    private lateinit var binding: DialogPayTypeBinding
    private lateinit var callback: (order: Order, payType: String) -> Unit

    /**
     * Null until the first order request, and each new request replaces it.
     */
    private var progressDialog: ProgressDialog? = null

    fun onPayTypeClicked(price: Float, payType: String, monthCount: Int, view: View) {
        requestOrder(price, payType, monthCount)
    }

    private fun requestOrder(price: Float, payType: String, monthCount: Int) {
        val ctx = context ?: return
        // Only a month count of exactly 1 is tracked as monthly, so 12 or any other value is
        // tracked as yearly.
        if (monthCount == 1) {
            AnalyticsTracker.track(requireContext(), "monthly_pay_clicked", "label_premium")
        } else {
            AnalyticsTracker.track(requireContext(), "yearly_pay_clicked", "label_premium")
        }
        progressDialog = ProgressDialog.show(ctx, null, getString(R.string.request_order_message))
        SimpleAsync(ctx) {
            // The third argument is the month count times 31, for example 12 gives 372 and 1 gives
            // 31.
            ApiManager.createVipOrder(price, payType, monthCount * 31)
        }
            .postResultSafely {
                progressDialog?.dismiss()
                // The order reaches the caller before the sheet is dismissed.
                callback(it!!, payType)
                dismissAllowingStateLoss()
            }
            .setErrorHandler {
                progressDialog?.dismiss()
                // On failure the sheet stays open, so the same or another pay type can be tried
                // again.
                ctx.showToastText(it.message.resolveErrorMessage(ctx))
            }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).apply { setCanceledOnTouchOutside(false) }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = DataBindingUtil.inflate(inflater, R.layout.dialog_pay_type, container, false)
        val args = arguments ?: error("丢失参数")
        val price = args.getFloat(ARG_PRICE)
        val monthCount = args.getInt(ARG_MONTH_COUNT)
        binding.tvPrice.text = getString(R.string.pay_for_xx, price)
        val ctx = requireContext()
        // The pay type at index i labels and wires the i-th child of layoutPayType, so the layout
        // needs a Button at every index the array uses. A null array leaves every child unwired.
        args.getStringArray(ARG_PAY_TYPES)?.forEachIndexed { index, payType ->
            (binding.layoutPayType.getChildAt(index) as Button).apply {
                text = PayTypeFormatter.formatPayType(ctx, payType)
                setOnClickListener { onPayTypeClicked(price, payType, monthCount, it) }
            }
        }

        // 把没用的 Button 隐藏掉
        binding.layoutPayType.children.forEachIndexed { index, view ->
            if (index >= (args.getStringArray(ARG_PAY_TYPES)?.size ?: 0)) {
                // With two pay types and three children, index 2 is not below the size 2 and is
                // hidden, while a null array counts as size 0 and hides every child.
                view.gone()
            }
        }

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
