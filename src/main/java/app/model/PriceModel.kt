/*
 * Bundles an optional premium with monthly and yearly prices, their texts and display flags.
 */
package app.model

data class PriceModel(
    val premium: Premium?,
    val showV3: Boolean,
    val monthlyPrice: Float?,
    val yearlyPrice: Float?,
    val monthlyPriceText: String?,
    val yearlyPriceText: String?,
    val showActivationCode: Boolean
)
