/*
 * Hooks a pay screen implements for progress display and payment results.
 */
package app.pay

interface PayCallback {
    fun showLoading(tip: String)
    fun hideLoading()
    fun onPayFinished(success: Boolean)
}
