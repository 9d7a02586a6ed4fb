/*
 * Shows the premium purchase screen: a carousel of six feature pages, monthly, yearly and forever
 * purchase buttons, the current premium status and an activation-code entry. Each refresh goes
 * through loadState, which asks payHelper for a PriceModel and hands it to updateUi, which lays
 * out every button and the status block. Purchase buttons record the chosen plan in two flags and
 * start the purchase through payHelper. Completion can arrive as onActivityResult, a
 * PaymentSuccessEvent on the event bus or a direct onPayFinished call. Each of these reloads the
 * state and refreshes the account.
 */
package me.sysavan.widgetx.ui.account.premium

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import app.pay.PayCallback
import app.pay.PayManagerFactory
import app.model.Order
import app.model.Premium
import app.model.PriceModel
import app.util.formatYmd
import app.util.showToastText
import app.util.toArrayList
import app.view.gone
import app.view.visible
import app.net.resolveErrorMessage
import app.account.AccountManager
import app.analytics.UmengAnalytics as AnalyticsTracker
import app.pay.PaymentProvider
import me.sysavan.base.BaseFragment
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.FragmentPremiumBinding
import me.sysavan.widgetx.ui.common.CommonActivity
import me.sysavan.base.adapter.FragmentAdapter2
import androidx.fragment.app.Fragment
import org.greenrobot.eventbus.Subscribe
import java.util.Date
import app.event.PaymentSuccessEvent as Event
import app.event.EventBusHelper

class PremiumFragment : BaseFragment<CommonActivity, FragmentPremiumBinding>(), PayCallback {
    companion object {
        @JvmStatic
        fun newInstance(): PremiumFragment = PremiumFragment()

        const val TAG = "PremiumFragment"
    }

    /**
     * Remember the plan last clicked, so onActivityResult can report the right analytics event;
     * both false means yearly, because the yearly click clears both.
     */
    private var monthSelected = false
    private var foreverSelected = false

    /**
     * Does all price lookups and purchases, and receives this fragment as the PayCallback that
     * shows and hides progress.
     */
    private var payHelper: PaymentProvider = PayManagerFactory.create()

    override fun setupViews(savedInstanceState: Bundle?) {
        hostActivity.apply {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
        }
        // The spinner stays up until loadState receives a non-null PriceModel.
        binding.loading.show()
        loadState()
        binding.viewPager.apply {
            // Pages 0 to 5 match the six entries of each resource array in
            // PremiumInfoPageFragment.
            this.adapter = FragmentAdapter2(childFragmentManager, lifecycle, (0..5).map {
                PremiumInfoPageFragment.createWithIndex(it)
            }.toArrayList<Fragment>())
        }
        binding.viewPager.offscreenPageLimit = 3
        binding.viewPager.setPageTransformer(PremiumCardTransformer())
        binding.toolbar.setNavigationOnClickListener { hostActivity.finish() }
        binding.btnActivationCode.setOnClickListener {
            // 弹出输入框
            ActivationCodeFragment.newInstance {
                hostActivity.setResult(Activity.RESULT_OK)
                loadState()
                AccountManager.refresh(requireContext(), true)
                showTip(getString(R.string.activation_successful))
            }.show(requireFragmentManager(), null)
            AnalyticsTracker.trackEvent(
                hostActivity,
                "activation_code_clicked",
                "label_premium"
            )
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_premium
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request code 9 is tracked, but the state reload below runs for every result.
        if (requestCode == 9) {
            when {
                monthSelected -> {
                    AnalyticsTracker.trackEvent(
                        requireContext(),
                        "monthly_pay_clicked",
                        "label_premium"
                    )
                }

                foreverSelected -> {
                    AnalyticsTracker.trackEvent(
                        requireContext(),
                        "forever_pay_clicked",
                        "label_premium"
                    )
                }

                else -> {
                    AnalyticsTracker.trackEvent(
                        requireContext(),
                        "yearly_pay_clicked",
                        "label_premium"
                    )
                }
            }
        }
        loadState()
        AccountManager.refresh(requireContext(), true)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Registration is paired with onDetach, so onEvent is only delivered while the fragment is
        // attached.
        EventBusHelper.register(this)
    }

    override fun onDetach() {
        super.onDetach()
        EventBusHelper.unregister(this)
    }

    /**
     * Any PaymentSuccessEvent is treated as a successful payment, whatever its contents.
     */
    @Subscribe
    fun onEvent(@Suppress("UNUSED_PARAMETER") ev: Event) {
        onPayFinished(true)
    }

    override fun showLoading(message: String) {
        showProgress(message)
    }

    override fun hideLoading() {
        dismissProgress()
    }

    private fun setupMonthly(priceModel: PriceModel) {
        val monthlyPrice = priceModel.monthlyPrice
        val monthlyPriceText = priceModel.monthlyPriceText
        val month = getString(R.string.month)
        // With both values null the button is hidden; the numeric price takes priority, and the
        // text form only sets the label when no number exists.
        if (monthlyPrice == null && monthlyPriceText == null) {
            binding.btnMonth.gone()
        } else if (monthlyPrice != null) {
            val monthPayText =
                getString(R.string.pay_for_xx_xx, monthlyPrice, month)
            bindMonthButton(monthPayText, monthlyPrice, monthlyPriceText.toString())
        } else if (monthlyPriceText != null) {
            val monthPayText =
                getString(R.string.pay_for_s_xx, monthlyPriceText, month)
            bindMonthButton(monthPayText, monthlyPrice, monthlyPriceText)
        }
    }

    private fun setupForeverButton(priceModel: PriceModel) {
        // When the premium data is missing, the button is still shown but gets no click listener.
        if (priceModel.showV3) {
            binding.btnForever.visible()
            val v3ForeverInfo = priceModel.premium ?: return
            binding.btnForever.setOnClickListener {
                // Users who already hold forever premium only get a toast, and no flags or
                // analytics change.
                if (v3ForeverInfo.v3Forever) {
                    requireActivity().showToastText(getString(R.string.you_are_v3_forever_premium))
                    return@setOnClickListener
                }
                AnalyticsTracker.trackEvent(
                    requireContext(),
                    "forever_button_clicked",
                    "label_premium"
                )
                // The flags feed onActivityResult's analytics branch for the purchase started from
                // this dialog.
                foreverSelected = true
                monthSelected = false
                ForeverPremiumDialogFragment.newInstance(v3ForeverInfo, payHelper.getPayInfo())
                    .show(childFragmentManager, null)
            }
        } else {
            binding.btnForever.gone()
        }
    }

    private fun setupYearly(priceModel: PriceModel) {
        val yearlyPrice = priceModel.yearlyPrice
        val yearlyPriceText = priceModel.yearlyPriceText
        val year = getString(R.string.year)
        // Follows the same three-way choice as setupMonthly, using the yearly fields.
        if (yearlyPrice == null && yearlyPriceText == null) {
            binding.btnYear.gone()
        } else if (yearlyPrice != null) {
            val yearPayText = getString(R.string.pay_for_xx_xx, yearlyPrice, year)
            bindYearButton(yearPayText, yearlyPrice, yearlyPriceText.toString())
        } else if (yearlyPriceText != null) {
            val yearPayText =
                getString(R.string.pay_for_s_xx, yearlyPriceText, year)
            bindYearButton(yearPayText, yearlyPrice, yearlyPriceText)
        }
    }

    private fun updatePremiumInfo(priceModel: PriceModel) {
        val premium: Premium? = priceModel.premium
        // No premium data and invalid premium both hide the status group and its barrier.
        if (premium == null) {
            binding.groupPremium.gone()
            binding.barrierPro.gone()
            return
        }
        if (premium.isValid) {
            binding.groupPremium.visible()
            // A missing expireTime becomes 0 and formats as the epoch date; with no expireTime and
            // no subscription, the previous label text is left unchanged.
            if (premium.v3Forever) {
                binding.tvExpireTime.text =
                    getString(R.string.forever_premium_expire) + " - " + formatYmd(
                        Date(premium.expireTime ?: 0)
                    )
            } else if (premium.expireTime != null) {
                binding.tvExpireTime.text = getString(
                    R.string.expire_time_colon_xx,
                    formatYmd(Date(premium.expireTime ?: 0))
                )
            } else if (premium.isSubscribed) {
                binding.tvExpireTime.text = "Google play"
            }
            // Any valid premium reports OK to the host activity's caller.
            hostActivity.setResult(Activity.RESULT_OK)
        } else {
            binding.groupPremium.gone()
            binding.barrierPro.gone()
        }
    }

    /**
     * Button setup runs before the status block, which may also set RESULT_OK.
     */
    private fun updateUi(priceModel: PriceModel) {
        setupMonthly(priceModel)
        setupYearly(priceModel)
        setupForeverButton(priceModel)
        updatePremiumInfo(priceModel)
    }

    /**
     * 回调
     */
    override fun onPayFinished(isSuccess: Boolean) {
        // Returns silently once the fragment is detached, because the toast and the account
        // refresh both need a context.
        val context = this.context ?: return
        if (isSuccess) {
            // The state is reloaded on failure too, so the screen reflects whatever the server
            // reports.
            showToast(getString(R.string.pay_successful))
        }
        loadState()
        AccountManager.refresh(context, true)
    }

    /**
     * This public entry point passes this fragment as the PayCallback, so progress and completion
     * come back here.
     */
    fun startPurchase(order: Order, type: String) {
        payHelper.pay(
            this@PremiumFragment,
            order,
            type
        )
    }

    private fun bindMonthButton(
        monthPayText: String,
        monthlyPrice: Float?,
        monthlyPriceText: String
    ) {
        binding.btnMonth.visible()
        binding.btnMonth.text = monthPayText
        binding.btnMonth.setOnClickListener {
            AnalyticsTracker.trackEvent(
                requireContext(),
                "monthly_button_clicked",
                "label_premium"
            )
            // Month wins the analytics branch in onActivityResult.
            monthSelected = true
            foreverSelected = false
            // A missing price is sent as 0f; this call passes 1, where the yearly button passes
            // 12.
            payHelper.purchase(this, monthlyPrice ?: 0f, monthlyPriceText, 1)
        }
    }

    private fun bindYearButton(
        yearPayText: String,
        yearlyPrice: Float?,
        yearlyPriceText: String
    ) {
        binding.btnYear.visible()
        binding.btnYear.text = yearPayText
        binding.btnYear.setOnClickListener {
            AnalyticsTracker.trackEvent(
                requireContext(),
                "yearly_button_clicked",
                "label_premium"
            )
            // Clearing both flags makes onActivityResult log the yearly event.
            monthSelected = false
            foreverSelected = false
            payHelper.purchase(this, yearlyPrice ?: 0f, yearlyPriceText, 12)
        }
    }

    private fun loadState() {
        // The async callback captures this context, and it is also used for error-message lookup.
        val context = this.context ?: return
        payHelper.fetchPremiumState(context) { priceModel ->
            try {
                // On a null model the loading indicator is never hidden, so the user sees the
                // toast over the spinner.
                if (priceModel == null) {
                    showToast("Unknown error")
                    return@fetchPremiumState
                }
                if (priceModel.showActivationCode) {
                    binding.btnActivationCode.visible()
                } else {
                    binding.btnActivationCode.gone()
                }
                binding.loading.hide()
                updateUi(priceModel)
            } catch (e: Exception) {
                showToast(resolveErrorMessage(e.message, context))
                requireActivity().finish()
            }
        }
    }
}
