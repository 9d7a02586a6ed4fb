/*
 * Supplies the payment provider, a new PayManager on every call.
 */
package app.pay

object PayManagerFactory {

    fun create(): PaymentProvider {
        return PayManager()
    }
}
