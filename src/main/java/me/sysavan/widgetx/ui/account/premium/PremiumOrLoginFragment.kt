/*
 * Shows a screen that either asks a logged-in user to renew premium or sends a logged-out user to
 * log in, above a pager of six premium info cards. setupViews picks the main button's label and
 * target from AccountManager.isLoggedIn(), shows an expiry notice from stored flags, and turns off
 * the start guide. The refresh button goes through onClick to refreshFromAccount, which fetches
 * the profile off the main thread, stores it and reports the premium result in a toast. Both
 * navigation helpers start a new activity and finish the current one.
 */
package me.sysavan.widgetx.ui.account.premium

import app.account.AccountManager
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import app.net.ApiManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.sysavan.base.BaseFragment
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.FragmentPremiumOrLoginBinding
import me.sysavan.widgetx.ui.account.login.LoginActivity
import me.sysavan.widgetx.ui.common.CommonActivity
import me.sysavan.base.adapter.FragmentAdapter2
import androidx.fragment.app.Fragment
import app.pay.PayManagerFactory
import app.prefs.getBoolean
import app.prefs.putBoolean2
import app.util.toArrayList
import app.view.gone
import app.view.visible

/**
 * 显示会员信息或者登录的页面，用来引导用户登录或购买会员。
 */
class PremiumOrLoginFragment : BaseFragment<CommonActivity, FragmentPremiumOrLoginBinding>(),
    View.OnClickListener {

    override fun getLayoutId(): Int = R.layout.fragment_premium_or_login

    override fun setupViews(savedInstanceState: Bundle?) {
        binding.toolbar.setNavigationOnClickListener { hostActivity.finish() }
        if (AccountManager.isLoggedIn()) {
            binding.btnAction.text = getString(R.string.premium_renewal)
            binding.btnAction.setOnClickListener { openPremiumPage(hostActivity) }

            // 刷新会员按钮
            binding.btnRefresh.text = "我已开通会员？点击刷新会员信息"
            // The fragment itself is the listener, so the tap arrives in onClick, which dispatches
            // by view id.
            binding.btnRefresh.setOnClickListener(this)
        } else {
            // A logged-out user has no account to refresh, so the refresh button is hidden.
            binding.btnRefresh.gone()
            binding.btnAction.text = getString(R.string.login_or_register)
            binding.btnAction.setOnClickListener { openLoginPage(hostActivity) }
        }

        // Either stored flag shows the expiry notice, and a missing flag counts as false.
        if (getBoolean("token_expired", false) || getBoolean("need_login", false)) {
            binding.tvExpire.visible()
        } else {
            binding.tvExpire.gone()
        }

        //不再显示上手引导
        putBoolean2("show_guide_index", false)

        // 订阅卡片
        binding.viewPager.adapter = FragmentAdapter2(
            childFragmentManager, lifecycle,
            List(6) {
                // Each card gets its pager position, 0 to 5, as its index.
                PremiumInfoPageFragment.createWithIndex(it)
            }.toArrayList<Fragment>()
        )

        // 左右显示预留的位置
        binding.viewPager.offscreenPageLimit = 3

        // 页面切换动画
        binding.viewPager.setPageTransformer(PremiumCardTransformer())
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_refresh -> {
                refreshFromAccount()
            }
        }
    }

    /**
     * 从账号刷新会员信息。
     */
    fun refreshFromAccount() {
        // The coroutine runs on GlobalScope, so it is not tied to this fragment's lifecycle and
        // can finish after the fragment is gone.
        GlobalScope.launch(Dispatchers.Main) {
            val loadingView = getString(R.string.waiting)
            showProgress(loadingView)
            val isPro = withContext(Dispatchers.IO) {
                // The user is stored only when a profile comes back. A null profile, or one whose
                // isPro is not true, gives false.
                if (ApiManager.getUserProfile()?.let {
                        AccountManager.updateUser(it)
                        it.isPro
                    } == true) {
                    true
                } else {
                    false
                }
            }
            // Stops before touching the UI when the fragment is no longer attached by the time the
            // request returns.
            if (context == null) return@launch
            dismissProgress()
            if (isPro) {
                showToast(getString(R.string.refresh_pro_successful))
            } else {
                showToast(getString(R.string.refresh_pro_fail))
            }
        }
    }

    /**
     * 验证用户的购买结果。
     */
    fun verifyPurchase(view: View) {
        // A null or blank message means the result is read from the stored
        // google_subscription_valid flag. Any other message is shown to the user as it is.
        PayManagerFactory.create().verifyPurchases(view.context, true) { s ->
            if (s.isNullOrBlank()) {
                if (getBoolean("google_subscription_valid", false)) {
                    showToast(getString(R.string.refresh_pro_successful))
                } else {
                    showToast(getString(R.string.refresh_pro_fail))
                }
            } else {
                showToast(s)
            }
        }
    }

    /**
     * 跳转到登录页面
     */
    fun openLoginPage(activity: Activity) {
        activity.startActivity(Intent(activity, LoginActivity::class.java))
        // Finishing the host means Back from the login screen does not return here.
        activity.finish()
    }

    /**
     * 跳转到订阅页面
     */
    fun openPremiumPage(activity: Activity) {
        activity.startActivity(
            Intent(
                activity, CommonActivity::class.java
            ).putExtra("tag_name", "PremiumFragment")
        )
        // The tag_name extra tells CommonActivity which screen to open, and this host is then
        // closed.
        activity.finish()
    }

    companion object {
        const val TAG = "PremiumOrLoginFragment"

        @JvmStatic
        fun newInstance() = PremiumOrLoginFragment().also {
            // The arguments bundle is empty, so a new instance carries no parameters.
            val args = Bundle().apply {

            }
            it.arguments = args
        }
    }
}
