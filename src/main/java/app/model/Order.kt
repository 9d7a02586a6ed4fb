/*
 * Holds an order's identifier, its URL and optional extra information.
 */
package app.model

data class Order(
    val url: String,
    val orderId: String,
    val orderInfo: String? = null
)
