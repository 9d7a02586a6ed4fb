/*
 * Holds one feedback channel's display text and gating limits; the accessors turn a null limit
 * into -1 for VersionRange.
 */
package app.model

data class FeedbackChannel(
    var data: String? = null,
    var title: String = "",
    var desc: String? = null,
    var appMaxVersion: Long? = -1L,
    var appMinVersion: Long? = -1L,
    var maxTime: Long? = -1L,
    var minTime: Long? = -1L,
    var openInApp: Boolean = false
) : VersionRange {

    /**
     * A null appMinVersion reads as -1, the same value as the field's default.
     */
    override fun minVersion(): Long = appMinVersion ?: -1L
    override fun maxVersion(): Long = appMaxVersion ?: -1L

    override fun minTime(): Long = minTime ?: -1L
    override fun maxTime(): Long = maxTime ?: -1L
}
