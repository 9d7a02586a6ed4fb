/*
 * Receives WeChat SDK responses and turns a successful authorization code into either an account
 * bind or a full login, finishing the activity on every branch. onCreate passes the launch intent
 * to the SDK, which calls back onResp. Binding goes through ApiManager.bindWechat, and login goes
 * through loginWithAuth. In loginWithAuth the background block may store a Notification in the
 * notification field, and the result callback that follows posts it, so that field carries state
 * between the two steps.
 */
package me.sysavan.widgetx.wxapi

import app.account.AccountManager
import app.analytics.UmengAnalytics as AnalyticsTracker
import android.app.Activity
import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.net.ApiManager
import app.notification.ChannelHelper
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import app.net.resolveErrorMessage
import me.sysavan.widgetx.R
import me.sysavan.widgetx.ui.common.DialogActivity
import app.prefs.getBoolean
import app.prefs.putBoolean2 as putBoolean
import app.prefs.putString2 as putString
import async.SimpleAsync
import app.util.PendingIntentHelper
import app.util.showToastText

class WXEntryActivity : Activity(), IWXAPIEventHandler {
    
    private val wxApi: IWXAPI by lazy {
        WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID")
    }

    override fun onCreate( savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        wxApi.handleIntent(intent, this)
    }

    override fun onReq( req: BaseReq?) = Unit

    override fun onResp( baseResp: BaseResp?) {
        // A null response or any type other than SendAuth.Resp finishes at once with no message.
        val resp = baseResp as? SendAuth.Resp ?: return finish()
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            // The state sent back with the authorization picks the flow: exactly "bind" links the
            // account, and any other value, null included, logs in.
            if (resp.state == "bind") {
                SimpleAsync(this) {
                    val result = ApiManager.bindWechat(resp.code)
                    result
                }.postResultSafely { success ->
                    if (!success) {
                        showToastText(getString(R.string.bind_failed))
                    }
                    finish()
                }.setErrorHandler {
                    showToastText(resolveErrorMessage(it.message, this@WXEntryActivity))
                    finish()
                }
            } else {
                loginWithAuth(resp)
            }
        } else {
            finish()
        }
    }

    private fun loginWithAuth( resp: SendAuth.Resp) {
        // A null token, profile or unique id throws IllegalStateException without a message, which
        // stops the block so nothing after that point is saved, and the error handler then shows a
        // message and finishes.
        SimpleAsync(this) {
            // 尝试一次登录
            val token =
                ApiManager.loginByWechat(resp.code) ?: throw IllegalStateException()
            // 获取token成功就保存起来
            putString("user_token", token)

            // 首次注册时检查遗留标识
            if (getBoolean("is_first_register", true) && ApiManager.hasLegacyFlag(1)) {
                if (ApiManager.hasFeature(1)) {
                    AnalyticsTracker.logEvent(this@WXEntryActivity, "label_login_or_register", "automatic_in_register")
                    // 创建通知
                    notification = createNotification()
                }
                // Cleared only when the legacy flag was present; otherwise is_first_register stays
                // true, its default when never written, and the check repeats on the next login.
                putBoolean("is_first_register", false)
            }

            // 不论是否存在Legacy，都要获取完整的用户信息
            val userInfo = ApiManager.getUserProfile() ?: throw IllegalStateException()
            // 将用户信息也保存起来
            AccountManager.saveUniqueId(userInfo.uniqueId ?: throw IllegalStateException())
            AccountManager.saveUserInfo(userInfo)
            // Unique id and user info are stored before login is called, so both are already saved
            // when AccountManager.login runs.
            AccountManager.login(this@WXEntryActivity, userInfo)
            ApiManager.updateDevice()
        }.postResultSafely {
            AnalyticsTracker.logEvent(this@WXEntryActivity, "sms_login_or_register", "label_login_or_register")
            // 前面的Async在需要的时候创建弹出通知
            notification?.let {
                // A fixed id means a later login replaces an earlier notification instead of
                // adding a second one.
                NotificationManagerCompat.from(this@WXEntryActivity).notify(111, it)
            }
            finish()
        }.setErrorHandler {
            showToastText(resolveErrorMessage(it.message, this@WXEntryActivity))
            finish()
        }
    }

    /**
     * The tapped notification opens DialogActivity tagged "login_automatic", and
     * FLAG_ACTIVITY_NEW_TASK lets it start from a pending intent outside any task. Request code 0
     * with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its extras, and that same
     * intent also serves as the full-screen intent.
     */
    private fun createNotification(): Notification {
        val channelId = ChannelHelper.channelId(this)
        val text = getString(R.string.sms_automatic_notification_message)
        val intent = Intent(this, DialogActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            putExtra("tag_name", "login_automatic")
        }
        val pendingIntent =
            PendingIntentHelper.getActivityCompat(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        return NotificationCompat.Builder(this, channelId)
            .setContentTitle(
                getString(R.string.app_name)
            )
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setAutoCancel(false)
            .setOngoing(false)
            .setContentIntent(pendingIntent)
            .setFullScreenIntent(pendingIntent, true)
            .setContentText(text)
            .build()
    }

    /**
     * Set only inside loginWithAuth's background block and read in its result callback; it stays
     * null unless hasFeature passes.
     */
    private var notification: Notification? = null
}
