/*
 * Decides whether a VersionRange applies now. check requires both the current epoch-millisecond
 * time and the version code from DeviceInfo.getVersionCode to fall within their bounds.
 */
package app.util

import android.content.Context
import app.io.DeviceInfo
import app.model.VersionRange

object VersionChecker {

    fun checkVersion(versionCheckable: VersionRange, context: Context): Boolean {
        val versionCode = DeviceInfo.getVersionCode(context)
        // Bounds are inclusive, and any bound of -1 or lower is ignored. For example, min 100 and
        // max -1 accept version code 120 and reject 99.
        return (versionCheckable.maxVersion() >= versionCode || versionCheckable.maxVersion() <= -1) &&
                (versionCheckable.minVersion() <= versionCode || versionCheckable.minVersion() <= -1)
    }

    fun checkTime(versionCheckable: VersionRange): Boolean {
        val timeMillis = System.currentTimeMillis()
        return (versionCheckable.maxTime() >= timeMillis || versionCheckable.maxTime() <= -1) &&
                (versionCheckable.minTime() <= timeMillis || versionCheckable.minTime() <= -1)
    }

    fun check(versionCheckable: VersionRange, context: Context): Boolean {
        return checkTime(versionCheckable) && checkVersion(versionCheckable, context)
    }

}
