/*
 * Drives an SMS-code login: binding.c is enabled only while the text in binding.e passes
 * PhoneUtils.isPhoneNumber, and clicking it requests a code. On success it asks the parent
 * LoginContainerFragment to start a countdown, whose tick and finish callbacks rewrite and
 * re-enable binding.c. Clicking binding.a runs LoginRequestBlock through SimpleAsync; its result
 * handler posts any prepared notification, sets RESULT_OK and finishes the activity. The
 * notification field is written inside the block and read by that handler.
 */
package me.sysavan.widgetx.ui.account.login

import android.app.Activity
import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.account.AccountManager
import app.analytics.UmengAnalytics as AnalyticsTracker
import app.io.PhoneUtils
import app.net.ApiManager
import app.notification.ChannelHelper
import app.prefs.getBoolean
import app.prefs.putBoolean2 as putBoolean
import app.prefs.putString2 as putString
import app.util.PendingIntentHelper
import app.util.dimAndDisable
import app.util.selectIfTrue
import app.util.undimAndEnable
import app.net.resolveErrorMessage
import async.SimpleAsync
import me.sysavan.base.BaseFragment
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.FragmentLoginSmsBinding
import me.sysavan.widgetx.ui.common.DialogActivity

class LoginSmsFragment : BaseFragment<LoginActivity, FragmentLoginSmsBinding>(),
    LoginContainerFragment.AnimationCallback {

    /**
     * Assigned only in LoginRequestBlock; it stays null unless that block builds a notification,
     * so login's success handler then posts nothing.
     */
    private var notification: Notification? = null

    /**
     * The as? cast yields null when the parent is another fragment type, so the startCountdown
     * call in sendCode is skipped.
     */
    override val hostFragment: LoginContainerFragment?
        get() = parentFragment as? LoginContainerFragment

    override fun getLayoutId(): Int = R.layout.fragment_login_sms

    override fun setupViews(savedInstanceState: Bundle?) {
        // Runs on every edit. For example, text that passes the check gives an enabled button at
        // alpha 1.0, and text that fails gives a disabled button at alpha 0.2.
        binding.e.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val isPhone = PhoneUtils.isPhoneNumber(s.toString())
                binding.c.isEnabled = isPhone
                binding.c.alpha = isPhone.selectIfTrue(1.0f, 0.2f)
            }

            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        })

        binding.c.setOnClickListener {
            // Disabled before the request so repeated clicks send nothing more; it is re-enabled
            // on failure or when the countdown finishes.
            dimAndDisable(binding.c)
            sendCode()
        }
        binding.a.setOnClickListener { login() }
        binding.b.setOnClickListener {
            (parentFragment as? LoginContainerFragment)?.showNormalPage()
        }
    }

    override fun onCountdownTick(seconds: Int) {
        // The host's countdown can keep ticking after this fragment leaves the resumed state, so
        // the label is updated only while resumed.
        if (isResumed) {
            binding.c.text = getString(R.string.send_code_xxx, seconds)
        }
    }

    override fun onCountdownFinished() {
        // Only the presence of a view is required here, so the button is restored even when the
        // fragment is not resumed.
        if (view != null) {
            binding.c.text = getString(R.string.send_code)
            binding.c.isEnabled = true
            binding.c.alpha = 1.0f
        }
    }

    private fun buildNotification(): Notification? {
        // Returns null when the fragment has no context, which leaves the notification field null.
        val context = context ?: return null
        val channelId = ChannelHelper.ensureChannel(context)

        val contentMsg = getString(R.string.sms_automatic_notification_message)
        val fullScreenIntent = Intent(context, DialogActivity::class.java).apply {
            // The notification starts the activity from outside an activity context, which
            // requires a new task.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            putExtra("tag_name", "login_automatic")
        }
        // With FLAG_UPDATE_CURRENT, an existing PendingIntent that has the same request code 0
        // keeps its identity but takes the new extras.
        val contentIntent = PendingIntentHelper.getActivityCompat(
            context, 0, fullScreenIntent, PendingIntent.FLAG_UPDATE_CURRENT
        )

        return NotificationCompat.Builder(context, channelId)
            .setContentTitle(context.getString(R.string.app_name))
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setAutoCancel(false)
            .setOngoing(false)
            .setContentIntent(contentIntent)
            .setFullScreenIntent(contentIntent, true)
            .setContentText(contentMsg)
            .build()
    }

    private fun login() {
        val phone = binding.e.text.toString()
        // An invalid number returns silently without any message.
        if (!PhoneUtils.isPhoneNumber(phone)) return

        hideKeyboard()
        showProgress(getString(R.string.logging_in))

        SimpleAsync(hostActivity, LoginRequestBlock(phone, this))
            .postResultSafely {
                AnalyticsTracker.logEvent(
                    hostActivity,
                    "sms_login_or_register",
                    "label_login_or_register"
                )

                dismissProgress()
                // The fixed id 111 means a later post replaces an earlier one instead of stacking.
                notification?.let { NotificationManagerCompat.from(hostActivity).notify(111, it) }

                hostActivity.setResult(Activity.RESULT_OK)
                hostActivity.finish()
            }
            .setErrorHandler {
                dismissProgress()
                // Re-enables binding.c so the user can request a new code after a failed login.
                undimAndEnable(binding.c)
                showError(it.message.resolveErrorMessage(hostActivity))
            }
    }

    private fun sendCode() {
        SimpleAsync(hostActivity, {
            ApiManager.sendPhoneCode(binding.e.text.toString())
        }).postResultSafely {
            // A false result re-enables binding.c without starting a countdown.
            if (it) hostFragment?.startCountdown()
            else undimAndEnable(binding.c)
        }.setErrorHandler {
            undimAndEnable(binding.c)
            showError(it.message.resolveErrorMessage(hostActivity))
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(): LoginSmsFragment {
            return LoginSmsFragment()
        }
    }

    /**
     * Logs in with the phone number and the entered code, then stores the token and user info.
     */
    private class LoginRequestBlock(
        private val phone: String,
        private val fragment: LoginSmsFragment
    ) : () -> Unit {
        /**
         * Throws on a null token so the error handler runs. When a token is returned, the block
         * can finish without throwing even if the profile or uniqueId is null, so the login is
         * still treated as a success.
         */
        override fun invoke() {
            // A null token throws before anything is stored, so login() shows the error.
            val token = ApiManager.loginByPhone(phone, fragment.binding.d.text.toString())
                ?: throw RuntimeException()
            // The token is stored before the profile fetch, so it persists even when the early
            // returns below skip the profile save.
            putString("user_token", token)

            // Defaults to true, so an install that has never written the flag counts as a first
            // registration.
            val isFirst = getBoolean("is_first_register", true)

            // The flag is cleared only inside this branch; if hasLegacyFlag(1) is false,
            // is_first_register stays true and is checked again on the next login.
            if (isFirst && ApiManager.hasLegacyFlag(1)) {
                if (ApiManager.hasFeature(1)) {
                    AnalyticsTracker.logEvent(
                        fragment.requireContext(),
                        "label_login_or_register",
                        "automatic_in_register"
                    )
                    fragment.notification = fragment.buildNotification()
                }
                putBoolean("is_first_register", false)
            }

            // A null profile or a null uniqueId returns early, which skips saving the user info
            // and updateDevice.
            val userInfo = ApiManager.getUserProfile() ?: return
            AccountManager.saveUniqueId(userInfo.uniqueId ?: return)
            AccountManager.saveUserInfo(userInfo)
            ApiManager.updateDevice()
        }
    }

    override fun clearViewCache() {
        viewCache.clear()
    }

    override fun findCachedView(viewId: Int): View? {
        // The first lookup of an id searches the view and caches the hit, and later lookups return
        // the cached view. When view is null, nothing is cached and null is returned.
        var localValue = viewCache[viewId]
        if (localValue == null) {
            val cachedView = view
            if (cachedView != null) {
                localValue = cachedView.findViewById<View>(viewId) ?: return null
                viewCache[viewId] = localValue
            }
        }
        return localValue
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared after the view is destroyed so views from the old hierarchy are never returned
        // for a new one.
        clearViewCache()
    }
}
