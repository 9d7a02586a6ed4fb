/*
 * Registers an account from a username and password form, or starts a WeChat sign-in.
 * attemptRegister checks the fields, then hands saveAccountAndNotify to SimpleAsync; that step
 * registers, stores the token, optionally builds an expiry notification and saves the profile, and
 * the success callback posts the notification and finishes the host activity with RESULT_OK. The
 * notification field is the only state passed between those two steps. For WeChat, the API object
 * is registered in onViewCreated and unregistered in onDestroy, and the pending flag lets onResume
 * close the screen once AccountManager reports a login.
 */
package me.sysavan.widgetx.ui.account.login

import android.app.Activity.RESULT_OK
import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.account.AccountManager
import app.analytics.UmengAnalytics as AnalyticsTracker
import async.SimpleAsync
import app.notification.ChannelHelper
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import app.io.PhoneUtils.isPasswordValid
import app.net.resolveErrorMessage
import java.util.concurrent.TimeUnit
import me.sysavan.base.BaseFragment
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.FragmentLoginNormalBinding
import me.sysavan.widgetx.ui.common.DialogActivity
import app.net.ApiManager
import app.prefs.getBoolean
import app.prefs.putBoolean2 as putBoolean
import app.prefs.putString2 as putString
import app.util.Logger
import app.util.PendingIntentHelper

class RegisterNormalFragment : BaseFragment<LoginActivity, FragmentLoginNormalBinding>() {

    /**
     * Set only once an auth request has been sent, so onResume finishes the activity only after a
     * WeChat attempt, not for a login made some other way.
     */
    private var wechatAuthPending = false
    /**
     * Lazy because requireContext needs an attached fragment; onDestroy calls wxApi() and so
     * creates the object even if it was never used.
     */
    private val wxApiHolder = lazy { WXAPIFactory.createWXAPI(requireContext(), WECHAT_APPID) }

    fun wxApi() = wxApiHolder.value
    /**
     * Written by saveAccountAndNotify and read by the success callback; it stays null when there
     * are no positive days left, no profile, or no context.
     */
    private var notification: Notification? = null

    override fun getLayoutId() = R.layout.fragment_login_normal

    override fun onDestroy() {
        super.onDestroy()
        wxApi().unregisterApp()
    }

    override fun onResume() {
        super.onResume()
        if (wechatAuthPending && AccountManager.isLoggedIn()) {
            hostActivity.setResult(RESULT_OK)
            hostActivity.finish()
        }
    }

    override fun setupViews(savedInstanceState: Bundle?) {
        binding.setIsRegister(true)
        binding.btnConfirm.setText(R.string.register)
        binding.etUsername.requestFocus()
        // Does nothing unless the parent is a LoginContainerFragment.
        binding.btnSwitchMode.setOnClickListener {
            (parentFragment as? LoginContainerFragment)?.showSmsPage()
        }
        binding.btnConfirm.setOnClickListener {
            attemptRegister()
        }
        binding.btnWechat.setOnClickListener {
            startWechatLogin()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        wxApi().registerApp(WECHAT_APPID)
    }

    private fun startWechatLogin() {
        val api = wxApi()
        if (api.isWXAppInstalled) {
            // Set before sendReq so the onResume that follows WeChat's return can check the login
            // state.
            wechatAuthPending = true
            val req = SendAuth.Req()
            req.scope = "snsapi_userinfo"
            req.state = "register"
            api.sendReq(req)
        } else {
            showToastText(getString(R.string.wechat_not_found))
        }
    }

    /**
     * The checks stop at the first failure, so only one field shows an error; for example, a
     * 2-character username returns before the password is read.
     */
    private fun attemptRegister() {
        val username = binding.etUsername.text.toString()
        // Accepts lengths 3 through 16 inclusive.
        if (username.length < 3 || username.length > 16) {
            binding.layoutUsername.error = getString(R.string.username_invalid)
            return
        }
        val password = binding.etPassword.text.toString()
        if (!isPasswordValid(password)) {
            binding.etPassword.error = getString(R.string.invalid_password)
            return
        }
        val rePwd = binding.etConfirmPassword.text.toString()
        if (rePwd != password) {
            binding.layoutConfirmPassword.error = getString(R.string.confirm_password_error)
            return
        }
        hideKeyboard()
        showProgress(getString(R.string.registering))
        // Anything thrown by saveAccountAndNotify goes to setErrorHandler, and a normal return
        // runs the postResultSafely block.
        SimpleAsync(hostActivity) {
            saveAccountAndNotify(username, password)
        }.postResultSafely {
            AnalyticsTracker.logEvent(hostActivity, "password_register", "label_login_or_register")
            dismissProgress()
            notification?.let {
                NotificationManagerCompat.from(hostActivity)
                    .notify(NOTIFICATION_ID_AUTOMATIC_EXPIRE, it)
            }
            // Finishing is posted so it runs after this callback, including the notify call, has
            // completed.
            binding.root.post {
                hostActivity.setResult(RESULT_OK)
                hostActivity.finish()
            }
        }.setErrorHandler {
            dismissProgress()
            showToastText(resolveErrorMessage(it.message, hostActivity))
        }
    }

    private fun saveAccountAndNotify(username: String, password: String) {
        // A null token throws before anything is stored, so the registration is reported as
        // failed.
        val token = ApiManager.register(username, password)
        if (token != null) {
            putString(KEY_USER_TOKEN, token)
        } else {
            throw RuntimeException()
        }
        // Errors in the first-register bookkeeping are only logged and do not fail the
        // registration.
        try {
            // The flag defaults to true, so the event is logged at most once: the first
            // registration where feature 1 is on clears it.
            if (getBoolean(KEY_IS_FIRST_REGISTER, true) && ApiManager.hasFeature(1)) {
                putBoolean(KEY_IS_FIRST_REGISTER, false)
                AnalyticsTracker.logEvent(
                    requireContext(),
                    "label_login_or_register",
                    "automatic_in_register"
                )
            }
        } catch (e: Exception) {
            Logger.error(RegisterNormalFragment::class.java, e.message, e)
        }
        // With no profile the registration still succeeds, but no notification, uniqueId or user
        // info is saved.
        val userInfo = ApiManager.getUserProfile() ?: return
        val expireTime = userInfo.expireTime
        // toDays truncates, so an expireTime 36 hours ahead gives 1 day; a null expireTime gives 0
        // and a past one gives a negative value, and neither builds a notification.
        val daysLeft = TimeUnit.MILLISECONDS.toDays(
            if (expireTime == null) 0L else expireTime - System.currentTimeMillis()
        )
        if (daysLeft > 0) {
            notification = buildAutomaticNotification(daysLeft)
        }
        // Without a uniqueId, saveUserInfo and updateDevice are both skipped.
        userInfo.uniqueId?.let {
            AccountManager.saveUniqueId(it)
        } ?: return
        AccountManager.saveUserInfo(userInfo)
        // A failed device report is ignored so it cannot undo a finished registration.
        try {
            ApiManager.updateDevice()
        } catch (e: Exception) {
            // ignored
        }
    }

    private fun buildAutomaticNotification(daysLeft: Long): Notification? {
        // Returns null when the fragment is detached, which leaves notification unset.
        val context = context ?: return null
        val channelId = ChannelHelper.getChannelId(context)
        val message =
            getString(R.string.automatic_notification_message, daysLeft)
        val intent = Intent(context, DialogActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra("tag_name", "login_automatic")
        // With FLAG_UPDATE_CURRENT and request code 0, a later build replaces the extras of a
        // matching existing PendingIntent.
        val pendingIntent = PendingIntentHelper.getActivityCompat(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        // The same PendingIntent serves both the tap and the full-screen intent, and auto-cancel
        // is off, so the notification stays after a tap.
        return NotificationCompat.Builder(context, channelId)
            .setContentTitle(context.getString(R.string.app_name))
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setAutoCancel(false)
            .setOngoing(false)
            .setContentIntent(pendingIntent)
            .setFullScreenIntent(pendingIntent, true)
            .setContentText(message)
            .build()
    }

    companion object {
        private const val WECHAT_APPID = "YOUR_WECHAT_APP_ID"
        private const val KEY_USER_TOKEN = "user_token"
        private const val KEY_IS_FIRST_REGISTER = "is_first_register"
        /**
         * A fixed id makes a second notify replace the earlier notification instead of adding
         * another one.
         */
        private const val NOTIFICATION_ID_AUTOMATIC_EXPIRE = 111

        @JvmStatic
        fun newInstance() = RegisterNormalFragment()
    }
}
