/*
 * An immutable holder for changelog text, a download string and a numeric version.
 */
package app.model

data class UpgradeModel(
    val changelog: String?, val download: String?, val version: Long
)
