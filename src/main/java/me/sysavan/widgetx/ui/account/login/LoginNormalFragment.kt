/*
 * Provides the username and password login page, with buttons to switch to SMS registration, to
 * log in through WeChat or to get password help. A password login checks the input, runs LoginTask
 * in the background and finishes the host activity with RESULT_OK on success. A WeChat login only
 * sends an authorization request and sets a flag. The page then finishes in onResume once that
 * flag is set and AccountManager reports a logged-in user. The WeChat API object is registered
 * when the view is created and unregistered in onDestroy.
 */
package me.sysavan.widgetx.ui.account.login

import app.account.AccountManager
import app.analytics.UmengAnalytics as AnalyticsTracker
import android.app.Activity
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import async.SimpleAsync
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import app.net.resolveErrorMessage
import app.io.PhoneUtils
import me.sysavan.base.BaseFragment
import me.sysavan.base.common.CommonDialogFragment
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.FragmentLoginNormalBinding
import me.sysavan.widgetx.ui.common.CommonActivity
import app.prefs.getString

class LoginNormalFragment : BaseFragment<LoginActivity, FragmentLoginNormalBinding>() {

    companion object {

        @JvmStatic
        fun newInstance(): LoginNormalFragment {
            return LoginNormalFragment()
        }
    }

    /**
     * Created lazily because requireContext needs the fragment to be attached.
     */
    private val wxApi: IWXAPI by lazy {
        WXAPIFactory.createWXAPI(requireContext(), "YOUR_WECHAT_APP_ID")
    }

    override fun getLayoutId(): Int = R.layout.fragment_login_normal

    override fun setupViews(savedInstanceState: Bundle?) {
        viewBinding.setLoading(false)

        // 初始化输入框
        viewBinding.etUsername.requestFocus()
        // A saved last user is prefilled with the cursor at its end; a 5-character name gets
        // selection 5.
        val lastUser = "last_user".getString()
        if (lastUser != null) {
            viewBinding.etUsername.setText(lastUser)
            viewBinding.etUsername.setSelection(lastUser.length)
        }

        // 点击注册
        viewBinding.btnSwitchMode.setOnClickListener { onRegisterClick(it) }

        // 点击登录
        viewBinding.btnConfirm.setOnClickListener { onLoginClick(it) }

        // 点击微信登录
        viewBinding.btnWechat.setOnClickListener { onWeChatClick(it) }

        // 忘记密码
        viewBinding.btnForgetPassword.setOnClickListener { showForgotPasswordDialog(it) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        wxApi.registerApp("YOUR_WECHAT_APP_ID")
    }

    override fun onDestroy() {
        super.onDestroy()
        wxApi.unregisterApp()
    }

    /**
     * Set only after a WeChat request is sent, so an ordinary resume with a logged-in account does
     * not finish the activity.
     */
    private var awaitingWxAuth = false

    override fun onResume() {
        super.onResume()
        // 调用微信获取用户信息后以结果返回
        if (awaitingWxAuth && AccountManager.isLoggedIn) {
            hostActivity.setResult(Activity.RESULT_OK)
            hostActivity.finish()
        }
    }

    /**
     * Switches to the SMS page only when nested in LoginContainerFragment; anywhere else the tap
     * does nothing.
     */
    private fun onRegisterClick(v: View) {
        val parentFragment = parentFragment
        if (parentFragment is LoginContainerFragment) {
            parentFragment.showSmsPage()
        }
    }

    private fun onLoginClick(v: View) {
        // 执行登录
        submitLogin()
    }

    private fun onWeChatClick(v: View) {
        startWeChatLogin()
    }

    /**
     * CommonDialogFragment builds the dialog from the provider lambda, and the dialog's button
     * opens the feedback screen.
     */
    private fun showForgotPasswordDialog(v: View) {
        val context = requireContext()
        CommonDialogFragment.newInstance().apply {
            dialogProvider = {
                AlertDialog.Builder(context)
                    .setTitle(R.string.forget_password)
                    .setMessage(this@LoginNormalFragment.getString(R.string.forget_password_tip))
                    .setPositiveButton(R.string.contact_the_developer) { _, _ ->
                        CommonActivity.startFromFragment(this@LoginNormalFragment, "FeedbackFragment")
                    }.create()
            }
        }.show(childFragmentManager, null)
    }

    private fun submitLogin() {
        // validate username and password
        val username = viewBinding.etUsername.text.toString()
        val password = viewBinding.etPassword.text.toString()

        // 查看名字是否符合要求
        if (username.length < 3 || username.length > 16) {
            viewBinding.layoutUsername.error = getString(R.string.username_invalid)
            return
        }

        // 密码强度检测
        if (!PhoneUtils.isPasswordValid(password)) {
            viewBinding.etPassword.error = getString(R.string.invalid_password)
            return
        }


        hideKeyboard()
        showProgress(getString(R.string.logging_in))

        // On success the activity finishes with RESULT_OK for the caller of LoginActivity.start.
        // On error the progress is dismissed, the error text is shown and the page stays open for
        // another try.
        SimpleAsync(hostActivity, LoginTask(username, password))
            .postResultSafely {
                // 统计登录成功
                AnalyticsTracker.instance.trackEvent(
                    hostActivity,
                    "label_login_or_register",
                    "label_login_or_register"
                )

                dismissProgress()
                hostActivity.setResult(Activity.RESULT_OK)
                hostActivity.finish()
            }
            .setErrorHandler { error ->
                dismissProgress()
                showToast(error.message.resolveErrorMessage(hostActivity))
            }
    }

    private fun startWeChatLogin() {
        // 检查微信是否安装
        if (!wxApi.isWXAppInstalled) {
            showToast(getString(R.string.wechat_not_found))
        } else {
            awaitingWxAuth = true
            val req = SendAuth.Req()
            // No handler in this fragment receives the reply to this request; completion is
            // detected through AccountManager in onResume.
            req.scope = "snsapi_userinfo"
            req.state = "login"
            // 发送消息
            wxApi.sendReq(req)
        }
    }
}
