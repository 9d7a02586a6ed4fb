/*
 * Offers Alipay native and WeChat payment, plus a price model built from the current user. start
 * loads that model on an IO thread and gives it, or null on failure, to the callback on the main
 * thread. The pay type picker's choice goes through pay to the Alipay or WeChat path, and results
 * reach the fragment only if it implements PayCallback.
 */
package app.pay

import android.content.Context
import android.os.SystemClock
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.account.AccountManager
import app.model.Order
import app.model.PriceModel
import app.model.WXPayInfo
import app.net.ApiManager
import com.alipay.sdk.app.PayTask
import com.google.gson.Gson
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.sysavan.widgetx.R
import me.sysavan.widgetx.ui.account.premium.PayTypeFragment
import me.sysavan.widgetx.ui.common.QrActivity

class PayManager : PaymentProvider {

    override fun getPayTypes(): Array<String> =
        arrayOf("alipay_native", "weixin")

    override fun prepare(context: Context, callback: (String) -> Unit) {}

    /**
     * No current user and a thrown exception both reach the callback as null, so callers cannot
     * tell them apart.
     */
    override fun start(context: Context, callback: (priceModel: PriceModel?) -> Unit) {
        GlobalScope.launch(Dispatchers.Main) {
            val priceModel: PriceModel? = try {
                loadPriceModel()
            } catch (e: Exception) {
                null
            }
            callback(priceModel)
        }
    }

    override fun checkStatus(context: Context, isVip: Boolean, callback: (String) -> Unit) {}

    override fun showPayDialog(fragment: Fragment, price: Float, priceText: String, monthCount: Int) {
        PayTypeFragment.newInstance(price, getPayTypes(), monthCount) { order, payType ->
            pay(fragment, order, payType)
        }.show(fragment.childFragmentManager, null)
    }

    /**
     * Unknown types do nothing, and a missing orderInfo returns without any callback.
     */
    override fun pay(fragment: Fragment, order: Order, type: String) {
        when (type) {
            "alipay_native" -> {
                val orderInfo = order.orderInfo ?: return
                payWithAli(fragment, orderInfo)
            }
            "alipay_web" -> {
                QrActivity.start(fragment, order.url, order.orderId)
            }
            "weixin" -> {
                val orderInfo = order.orderInfo ?: return
                payWithWeixin(fragment, orderInfo)
            }
        }
    }

    suspend fun loadPriceModel(): PriceModel? = withContext(Dispatchers.IO) {
        val premium = ApiManager.getCurrentUser() ?: return@withContext null
        // The yearly figure is twelve times the unit price, so a unit price of 10 gives 120.
        PriceModel(
            premium,
            true,
            premium.unitPrice,
            premium.unitPrice * 12,
            null,
            null,
            true
        )
    }

    fun payWithWeixin(fragment: Fragment, orderInfo: String) {
        val activity = fragment.activity ?: return
        val api =
            WXAPIFactory.createWXAPI(activity, "YOUR_WECHAT_APP_ID")
        api.registerApp("YOUR_WECHAT_APP_ID")
        // A parse failure is reported as an unsuccessful payment and the loading indicator is
        // hidden, but only for a PayCallback fragment.
        val wxPayInfo: WXPayInfo = try {
            Gson().fromJson(orderInfo, WXPayInfo::class.java)
        } catch (e: Exception) {
            if (fragment is PayCallback) {
                fragment.onPayFinished(false)
                fragment.hideLoading()
            }
            return
        }

        val req = PayReq().apply {
            appId = "YOUR_WECHAT_APP_ID"
            partnerId = wxPayInfo.partnerid
            prepayId = wxPayInfo.prepayid
            extData = orderInfo
            packageValue = "Sign=WXPay"
            nonceStr = wxPayInfo.nonceStr
            timeStamp = wxPayInfo.timeStamp
            sign = wxPayInfo.sign
        }
        api.sendReq(req)
    }

    fun payWithAli(fragment: Fragment, orderInfo: String) {
        val activity: FragmentActivity = fragment.activity ?: return
        GlobalScope.launch(Dispatchers.Main) {
            // The Alipay call blocks until the user finishes, so it runs on an IO thread.
            val result = withContext(Dispatchers.IO) {
                val payTask = PayTask(activity)
                payTask.payV2(orderInfo, true)
            }
            // The fragment may have detached while the payment screen was open, and a null context
            // stops all callbacks.
            if (fragment.context == null) return@launch
            if (fragment is PayCallback) {
                // Only a resultStatus of 9000 counts as success; any other or missing value
                // reports failure at once.
                val success = result["resultStatus"] == "9000"
                if (!success) {
                    fragment.onPayFinished(success)
                    return@launch
                }
                fragment.showLoading(activity.getString(R.string.waiting))
                // The profile is refreshed and saved while the loading tip shows; without a
                // profile nothing is saved.
                withContext(Dispatchers.IO) {
                    // 先睡眠 1s
                    SystemClock.sleep(1000)
                    // 获取用户权限数据
                    val userProfile = ApiManager.getUserProfile() ?: return@withContext false
                    // 保存用户信息
                    AccountManager.saveUserProfile(userProfile)
                    userProfile.isPro
                }
                // Checked again because the refresh takes at least a second, during which the
                // fragment can detach.
                if (fragment.context == null) return@launch
                fragment.hideLoading()
                // success is always true at this point, since failures returned earlier.
                fragment.onPayFinished(success)
            }
        }
    }
}
