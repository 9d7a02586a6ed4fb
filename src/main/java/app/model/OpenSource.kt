/*
 * Holds the title, license and URL of one open-source credit entry.
 */
package app.model

data class OpenSource(
    val title: String,
    val license: String,
    val url: String
)
