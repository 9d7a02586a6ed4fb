/*
 * Defines the steps a payment method implements: listing pay types, preparing, loading the price,
 * checking status and paying. The default members only forward, so an implementation supplies the
 * six abstract ones and every other name works.
 */
package app.pay

import android.content.Context
import androidx.fragment.app.Fragment
import app.model.Order
import app.model.PriceModel

/**
 * A way to buy premium. The second group of members are the names the premium pages and
 * MainActivity call the same steps by.
 */
interface PaymentProvider {
    fun getPayTypes(): Array<String>

    fun prepare(context: Context, callback: (String) -> Unit)

    fun start(context: Context, callback: (priceModel: PriceModel?) -> Unit)

    fun checkStatus(context: Context, isVip: Boolean, callback: (String) -> Unit)

    fun showPayDialog(fragment: Fragment, price: Float, priceText: String, monthCount: Int)

    fun pay(fragment: Fragment, order: Order, type: String)

    fun getPayInfo(): Array<String> = getPayTypes()

    fun subscribe(context: Context, callback: (String) -> Unit) = prepare(context, callback)

    fun fetchPremiumState(context: Context, callback: (priceModel: PriceModel?) -> Unit) =
        start(context, callback)

    /**
     * The callback here takes String?. It can still be passed on to checkStatus, which expects a
     * String callback, because function parameter types are contravariant.
     */
    fun verifyPurchases(context: Context, isVip: Boolean, callback: (String?) -> Unit) =
        checkStatus(context, isVip, callback)

    fun purchase(fragment: Fragment, price: Float, priceText: String, monthCount: Int) =
        showPayDialog(fragment, price, priceText, monthCount)
}
