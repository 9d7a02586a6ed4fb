/*
 * Models a district lookup response whose District entries nest recursively, each with its own
 * optional child list.
 */
package app.model

class DistrictResult(val status: String?,
                     val info: String?,
                     val count: String?,
                     val districts: List<District?>?) {
    data class District(
            val adcode: String?,
            val name: String,
            val level: String?,
            val districts: List<District>?
    ) {}
}
