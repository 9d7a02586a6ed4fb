/*
 * Locks an activity to portrait and later releases it. Both steps depend on the force_portrait
 * preference, which counts as on when unset.
 */
package app.util

import android.app.Activity
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import app.io.allowRotation
import app.prefs.getBoolean

object OrientationHelper {

    /**
     * Returns the object itself.
     */
    val instance: OrientationHelper get() = this

    /**
     * 强制竖屏
     */
    fun lockPortrait(activity: Activity) {
        if (getBoolean("force_portrait", true))
            activity.requestedOrientation = SCREEN_ORIENTATION_PORTRAIT
    }

    fun unlockOrientation(activity: Activity) {
        if (getBoolean("force_portrait", true))
            activity.allowRotation()
    }

}
