/*
 * Schedules a one-off weather refresh, through JobScheduler when SdkCheck allows it and otherwise
 * by starting UpdateWeatherService directly. It only reads weather_update_time and never writes
 * it.
 */
package app.util

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.PersistableBundle
import app.prefs.getLong
import app.io.SdkCheck
import me.sysavan.widgetx.service.jobs.UpdateWeatherJobService
import me.sysavan.widgetx.service.service.UpdateWeatherService

object WeatherUpdateScheduler {
    fun scheduleUpdate(context: Context, force: Boolean = false) {
        val lastTime = getLong("weather_update_time", -1)
        val now = System.currentTimeMillis()
        if (!force) {
            // 2小时检测一次
            if (now - lastTime < 1000 * 60 * 60 * 2) {
                return
            }
        }
        // Even a forced call is dropped within two minutes of the last update, while an unset time
        // of -1 passes both checks.
        if (now - lastTime < 1000 * 60 * 2) {
            return
        }
        if (SdkCheck.supportsJobScheduler()) {
            val jobScheduler: JobScheduler =
                context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            // The job id is the count of whole hours since the epoch, so calls in the same hour
            // share one id and the new job replaces the pending one.
            val builder = JobInfo.Builder(
                (now / 1000 / 60 / 60).toInt(), ComponentName(
                    context, UpdateWeatherJobService::class.java
                )
            )
                .setExtras(PersistableBundle())
                .setOverrideDeadline(1000)
            // Because of the one-second override deadline, the job still runs after a second even
            // if the battery-not-low constraint is unmet.
            if (SdkCheck.isOreoOrLater()) {
                builder.setRequiresBatteryNotLow(true)
            }
            try {
                jobScheduler.schedule(builder.build())
            } catch (e: Exception) {
                Logger.error(this::class.java, e.message, e)
            }
        } else {
            context.startService(
                Intent(
                    context,
                    UpdateWeatherService::class.java
                )
            )
        }
    }

}
