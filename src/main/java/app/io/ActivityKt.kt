/*
 * Adds an Activity extension that sets the requested orientation back to unspecified, which clears
 * any forced one.
 */
package app.io

import android.app.Activity
import android.content.pm.ActivityInfo

/** Lets the activity follow the sensor and user settings again after a portrait lock. */
fun Activity.allowRotation() {
    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
}
