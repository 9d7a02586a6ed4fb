/*
 * Sends the new number and code to the server, then records the returned update time and number in
 * the given UserInfo and saves it.
 */
package me.sysavan.widgetx.ui.account.userinfo

import app.account.AccountManager
import app.net.ApiManager
import app.entity.UserInfo

class PhoneNumberUpdateTask(
    private val phone: String, private val code: String, private val userInfo: UserInfo
) : () -> Unit {

    /**
     * 用于更新手机号码的任务
     * 1. 调用更新手机号接口
     * 2. 更新本地的UserInfo
     * 3. 设置新的用户信息
     */
    override fun invoke() {
        // A null update time ends the task here, leaving UserInfo and the saved account unchanged.
        val updateTime = ApiManager.updatePhoneNumber(phone, code) ?: return
        userInfo.apply {
            modifyTime = updateTime
            phoneNumber = phone
        }
        AccountManager.saveUserInfo(userInfo)
    }
}
