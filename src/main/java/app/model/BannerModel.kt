/*
 * Immutable value holder for one banner's id, message, left, right and index.
 */
package app.model

data class BannerModel(
    val id: String,
    val message: String,
    val left: String,
    val right: String,
    val index: Int
)
