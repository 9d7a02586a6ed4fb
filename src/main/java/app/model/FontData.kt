/*
 * Holds one font's download and preview addresses, name, size and optional id.
 */
package app.model

data class FontData(
    val fontUrl: String?,
    val previewUrl: String?,
    val name: String?,
    val size: Long?,
    val id: Long? = null
)
