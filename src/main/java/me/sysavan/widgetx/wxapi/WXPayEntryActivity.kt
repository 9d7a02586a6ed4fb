/*
 * Receives WeChat pay results and tells the rest of the app about successful payments. Launch
 * intents and new intents both go to the SDK, which calls onResp. A successful pay response posts
 * a PaymentSuccessEvent on the event bus, and every response then unregisters the app and finishes
 * the activity.
 */
package me.sysavan.widgetx.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import app.event.EventBusHelper
import app.event.PaymentSuccessEvent

class WXPayEntryActivity : Activity(), IWXAPIEventHandler {
    
    private val wxApi: IWXAPI by lazy {
        WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID")
    }

    override fun onCreate( savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        wxApi.handleIntent(intent, this)
    }

    /**
     * Covers results delivered to an instance that already exists instead of a newly created one.
     */
    override fun onNewIntent( intent: Intent?) {
        super.onNewIntent(intent)
        wxApi.handleIntent(intent, this)
    }

    override fun onReq( req: BaseReq?) = Unit

    override fun onResp( baseResp: BaseResp?) {
        when {
            // Failed payments and other response types post nothing and go straight to the cleanup
            // below.
            baseResp?.type == ConstantsAPI.COMMAND_PAY_BY_WX && baseResp is PayResp -> {
                if (baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
                    EventBusHelper.EventBus.post(PaymentSuccessEvent())
                }
            }
        }
        wxApi.unregisterApp()
        finish()
    }
}
