/*
 * Turns a pay type code into a localized label, and getPayTypeName forwards to formatPayType.
 */
package app.pay

import android.content.Context
import me.sysavan.widgetx.R

/**
 * The label shown for a pay type; an unknown type is shown as it is.
 */
object PayTypeFormatter {
    /**
     * Codes must match exactly, so a code with different case falls through and is shown raw.
     */
    fun formatPayType(context: Context, payType: String): String = when (payType) {
        "alipay_native" -> context.getString(R.string.pay_type_alipay)
        "alipay_web" -> context.getString(R.string.pay_type_alipay_web)
        "weixin" -> context.getString(R.string.pay_type_weixin)
        else -> payType
    }

    fun getPayTypeName(context: Context, payType: String): String = formatPayType(context, payType)
}
