/*
 * Runs one-time migration work when the stored app version code is lower than the installed one,
 * then stores the new code so the same upgrade is never handled twice.
 */
package app.util

import android.content.Context
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import app.io.DeviceInfo
import app.prefs.getLong
import app.prefs.putBoolean2
import app.prefs.putLong2
import me.sysavan.widgetx.service.worker.MigrateTextOriginWorker
import java.util.concurrent.TimeUnit

object VersionMigrator {
    fun checkVersionUpgrade(context: Context) {
        // A missing key reads as 0, so a fresh install counts as an upgrade from version 0.
        val prevVersionCode = getLong("app_version", 0L)
        val currentVersionCode = DeviceInfo.getVersionCode(context)

        if (prevVersionCode < currentVersionCode) {
            scheduleMigration(context, prevVersionCode, currentVersionCode)
            // The new code is stored only after scheduling, and an equal or higher stored code
            // does nothing at all.
            putLong2("app_version", currentVersionCode)
        }
    }

    fun scheduleMigration(context: Context, fromVersion: Long, toVersion: Long) {
        // Only the first matching branch runs: upgrading from 5 enqueues the delayed text worker
        // but leaves the guide flag alone, from 20 only clears the guide flag, and from 49 on does
        // nothing.
        when {
            fromVersion < 7L -> {
                WorkManager.getInstance(context)
                    .enqueue(
                        OneTimeWorkRequest.Builder(MigrateTextOriginWorker::class.java)
                            .setInitialDelay(5L, TimeUnit.MINUTES)
                            .build()
                    )
            }

            fromVersion < 49L -> putBoolean2("show_guide_index", false)
        }
    }
}
