package me.sysavan.widgetx.ui.account.login

import app.account.AccountManager
import app.net.ApiManager
import app.prefs.putString2

internal class LoginTask(
    private val username: String,
    private val password: String
) : () -> Unit {

    /**
     * A null at any step ends the task without throwing, so the caller's success callback still
     * runs and its error handler sees only exceptions. The token is saved before the profile
     * fetch, so it stays stored if that fetch fails.
     */
    override fun invoke() {
        // 登录
        val token = ApiManager.loginByPassword(username, password) ?: return

        // 保存Token
        "user_token".putString2(token)

        // 获取用户信息
        val userInfo = ApiManager.getUserProfile() ?: return

        // 保存用户信息
        val uniqueId = userInfo.uniqueId ?: return
        AccountManager.saveUniqueId(uniqueId)
        AccountManager.saveUserInfo(userInfo)
        ApiManager.logout()
    }
}
