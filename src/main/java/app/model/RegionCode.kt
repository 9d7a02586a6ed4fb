/*
 * Pairs a region name with an optional adcode that defaults to null.
 */
package app.model

class RegionCode (
    val name: String,
    val adcode: String? = null
)
