/*
 * Room entity for a promotion link whose optional app-version and time limits are exposed through
 * VersionRange.
 */
package app.entity

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import app.model.VersionRange

@Entity
data class Promotion(
    @PrimaryKey
    var id: Long? = null,
    var url: String,
    var site: String? = null,
    var title: String = "",
    var desc: String? = null,
    var code: String,
    var appMaxVersion: Long? = -1L,
    var appMinVersion: Long? = -1L,
    var maxTime: Long? = -1L,
    var minTime: Long? = -1L,
    var openInApp: Boolean = false,
    var status: Int? = 0
) : VersionRange {
    /**
     * A null bound reads as -1, the same value the fields default to, so callers never see null.
     */
    override fun minVersion() = appMinVersion ?: -1L

    override fun maxVersion() = appMaxVersion ?: -1L

    @Ignore
    override fun minTime() = minTime ?: -1L

    @Ignore
    override fun maxTime() = maxTime ?: -1L
}
