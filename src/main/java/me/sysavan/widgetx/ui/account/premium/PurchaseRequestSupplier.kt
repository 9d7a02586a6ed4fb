/*
 * Wraps createVipOrder as a no-argument function for SimpleAsync, always passing
 * booleanToInt(true) as the last argument.
 */
package me.sysavan.widgetx.ui.account.premium

import app.model.Order
import app.net.ApiManager
import app.util.booleanToInt

class PurchaseRequestSupplier(
    private val price: Float,
    private val payType: String,
    private val offset: Int
) : () -> Order? {
    override fun invoke(): Order? =
        ApiManager.createVipOrder(
            price,
            payType,
            offset,
            booleanToInt(true)
        )
}
