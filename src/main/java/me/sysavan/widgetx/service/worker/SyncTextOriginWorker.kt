/*
 * Pulls text origins from the server in a WorkManager job and inserts the ones not yet stored
 * locally, matched by unique id. The saved sync version is sent with the request. It is replaced
 * by the server's current version only after the inserts succeed. Any exception makes the job fail
 * without changing the stored version or time, and only a successful run posts
 * TextOriginSyncedEvent.
 */
package me.sysavan.widgetx.service.worker

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.widget3.TextOriginDao
import app.entity.TextOrigin
import app.event.EventBusHelper
import app.event.TextOriginSyncedEvent
import app.net.ApiClient
import app.prefs.getInt
import app.prefs.putInt2
import app.prefs.putLong2
import app.util.booleanToInt
import app.util.error

class SyncTextOriginWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {
    override fun doWork(): Result {
        try {
            val apiClient = ApiClient()
            // 0 on the first run, before any version has been saved.
            val clientVersion = getInt("sync_text_origin_version", 0)
            val remoteOrigins = apiClient.loadOrigins(1, clientVersion).data

            val dao = TextOriginDao()

            // Local rows with a null or blank unique id can never match a remote origin.
            val myDataSet = dao.getAllTextOrigins().filter { !it.uniqueId.isNullOrBlank() }.map { (it.uniqueId to it) }.toMap()

            val textOrigins = arrayListOf<TextOrigin>()
            for (remote in remoteOrigins) {
                val entity = myDataSet[remote.uniqueId]
                // Remote origins already present locally are skipped rather than updated; new ones
                // are stored as not deleted.
                if (entity == null) {
                    val newTextOrigin = TextOrigin()
                    newTextOrigin.title = remote.title
                    newTextOrigin.url = remote.url
                    newTextOrigin.rule = remote.rule
                    newTextOrigin.uniqueId = remote.uniqueId
                    newTextOrigin.website = remote.website
                    newTextOrigin.version = remote.version
                    newTextOrigin.createTime = remote.createTime
                    newTextOrigin.modifyTime = remote.modifyTime
                    newTextOrigin.interval = remote.interval
                    newTextOrigin.deleted = false.booleanToInt()
                    textOrigins.add(newTextOrigin)
                }
            }

            // An empty batch skips the insert but still advances the stored version and sync time.
            if (textOrigins.isNotEmpty()) {
                dao.insertTextOrigins(textOrigins)
            }
            val currentVersion = apiClient.fetchOriginVersion()
            putInt2("sync_text_origin_version", currentVersion)
            // The sync time moves on every successful run, so MainActivity waits a day before
            // queueing the next sync even when nothing was new.
            putLong2("sync_text_origin_time", System.currentTimeMillis())
        } catch (e: Exception) {
            error(this, e.message, e)
            return Result.failure()
        }

        // 同步文案完成，广播一下
        EventBusHelper.post(TextOriginSyncedEvent())

        return Result.success()
    }
}
