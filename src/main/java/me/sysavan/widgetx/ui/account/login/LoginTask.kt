package me.sysavan.widgetx.ui.account.login

import app.account.AccountManager
import app.net.ApiManager
import app.prefs.putString2

internal class LoginTask(
    private val username: String,
    private val password: String
) : () -> Unit {

    /**
     * A login answered without a token throws with no message, so the caller's error handler
     * shows the unknown-error text. A null at a later step ends the task without throwing, so the
     * caller's success callback still runs. The token is saved before the profile fetch, so it
     * stays stored if that fetch fails.
     */
    override fun invoke() {
        // 登录
        val token = ApiManager.loginByPassword(username, password) ?: throw RuntimeException()

        // 保存Token
        "user_token".putString2(token)

        // 获取用户信息
        val userInfo = ApiManager.getUserProfile() ?: return

        // 保存用户信息
        val uniqueId = userInfo.uniqueId ?: return
        AccountManager.saveUniqueId(uniqueId)
        AccountManager.saveUserInfo(userInfo)
        ApiManager.updateDevice()
    }
}
