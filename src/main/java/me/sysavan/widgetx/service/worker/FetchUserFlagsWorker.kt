/*
 * Reconciles the stored user_flags bits with the license manager's features in a background work
 * request, then records the time it ran. For bit 2 and then bit 4, if the bit is not yet in
 * user_flags, a feature the license manager already has is copied into user_flags. If the license
 * manager lacks it but the matching score prompt was already shown, the feature is added to the
 * license manager. Otherwise need_show_first_score is set to true. The work reports success
 * whenever applyUserFlags returns.
 */
package me.sysavan.widgetx.service.worker

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.net.ApiManager as LicenseManager
import app.prefs.getBoolean
import app.prefs.getInt
import app.prefs.putBoolean2
import app.prefs.putInt2
import app.prefs.putLong2

class FetchUserFlagsWorker(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {
    override fun doWork(): Result {
        val userFlags = getInt("user_flags", 0)
        applyUserFlags(userFlags)
        putLong2("flags_fetch_time", System.currentTimeMillis())
        return Result.success()
    }

    fun applyUserFlags(userFlags: Int) {
        if ((userFlags and 2) == 0) {
            if (LicenseManager.checkFeature(2)) {
                putBoolean2("need_show_first_score", false)
                putInt2("user_flags", userFlags or 2)
            } else {
                if (getBoolean("first_score_shown", false)) {
                    LicenseManager.addFeature(2)
                    putBoolean2("need_show_first_score", false)
                } else {
                    putBoolean2("need_show_first_score", true)
                    // Example: user_flags 0, feature 2 absent and first_score_shown false stores
                    // need_show_first_score true and returns here, so bit 4 is not checked on this
                    // run.
                    return
                }
            }
        }
        if ((userFlags and 4) == 0) {
            if (LicenseManager.checkFeature(4)) {
                putBoolean2("need_show_first_score", false)
                // Read again: the bit-2 step above may have stored bit 2 since userFlags was read.
                putInt2("user_flags", getInt("user_flags", userFlags) or 4)
            } else {
                if (getBoolean("second_score_shown", false)) {
                    LicenseManager.addFeature(4)
                    putBoolean2("need_show_first_score", false)
                } else {
                    putBoolean2("need_show_first_score", true)
                }
            }
        }
    }
}
