/*
 * Downloads files in the background for a foreground Android service, shows one progress
 * notification per file name, and posts a DownloadEvent when each file starts and ends. Callers
 * use start, which hands a DownloadInfo to onStartCommand; that call puts the service in the
 * foreground and passes the info to enqueueDownload, which either reports an existing file or runs
 * a DownloadTask. The companion set downloadingFiles is shared by the service and every task.
 * Names go in on enqueue and come out on completion, and whichever step empties the set sets it to
 * null and stops the service.
 */
package me.sysavan.widgetx.service.foreground

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.net.ApiClient
import app.event.DownloadEvent
import app.event.EventBusHelper
import app.io.copyStream
import app.io.copyStreamWithProgress
import app.io.HashUtils.md5File
import okhttp3.ResponseBody
import me.sysavan.widgetx.R
import app.model.DownloadInfo
import app.notification.ChannelHelper
import java.io.File
import java.lang.ref.WeakReference

class DownloadService : Service() {

    private val resourceManager = ApiClient()

    /**
     * Runs one download on an AsyncTask: the response body is streamed into file, then, when
     * targetPath is set, copied into that directory under the file's MD5 as its name.
     */
    class DownloadTask(
        private val resourceManager: ApiClient,
        val file: File,
        service: DownloadService,
        val targetPath: String?
    ) : AsyncTask<String, Int, Boolean>() {

        // Held weakly so a pending task does not keep a destroyed service in memory; once the
        // service is gone, the callbacks skip notifications and events.
        private val serviceRef = WeakReference(service)

        public override fun doInBackground(vararg params: String): Boolean {
            return try {
                // Only the first URL passed to execute is used.
                val url = params.firstOrNull()
                if (url != null) {

                    // Only a ResponseBody response is written to disk; any other body type ends
                    // the task with false.
                    val response = resourceManager.downloadFile(url).body()
                    return if (response is ResponseBody) {
                        val body = response
                        val totalBytes = body.contentLength()

                        val inputStream = body.byteStream()
                        file.outputStream().use { outputStream ->

                            copyStreamWithProgress(inputStream, outputStream) { progress ->
                                val percent = (progress.toDouble() / totalBytes * 100).toInt()
                                onProgressUpdate(percent)
                            }
                        }

                        // The downloaded file stays at its own path, and the MD5-named file is an
                        // extra copy.
                        targetPath?.let {
                            val md5 = md5File(file)
                            val targetFile = File(it, md5)
                            file.inputStream().use { inputStream ->
                                targetFile.outputStream().use { outputStream ->
                                    copyStream(inputStream, outputStream)
                                }
                            }

                        }
                        // 写入完成后
                        true
                    } else {
                        false
                    }
                }
                true
            } catch (e: Exception) {
                // Any exception while downloading or copying is reported as a failed download, and
                // the incomplete file is removed so a later enqueue downloads it again.
                file.delete()
                false
            }
        }

        public override fun onPostExecute(result: Boolean?) {
            super.onPostExecute(result)
            // The name is removed before the service is looked up, so it leaves the shared set
            // even when the service is already gone.
            downloadingFiles?.remove(file.name)
            serviceRef.get()?.let { service ->

                service.showProgressNotification(file.name, 100) // Mark as completed
                EventBusHelper.post(DownloadEvent(file.name, false, result ?: false))
                // Only the task that empties the set stops the service; other tasks leave it
                // running for the downloads still pending.
                downloadingFiles?.let {
                    if (it.isEmpty()) {
                        downloadingFiles = null
                        service.stopSelf()
                    }
                }
            }
        }

        public override fun onProgressUpdate(vararg values: Int?) {
            serviceRef.get()?.let { service ->

                service.showProgressNotification(file.name, values.firstOrNull() ?: 0)
            }
        }

        public override fun onPreExecute() {
            EventBusHelper.post(DownloadEvent(file.name))
        }
    }

    /**
     * The set is created lazily because it is null whenever no download is pending, and the name
     * is added before the existence check.
     */
    fun enqueueDownload(info: DownloadInfo) {
        if (downloadingFiles == null) {
            downloadingFiles = HashSet()
        }
        downloadingFiles?.add(info.filename)
        val file = File(info.filePath)

        // A file already present at filePath counts as downloaded, and no task is started for it.
        if (file.exists()) {
            EventBusHelper.post(DownloadEvent(info.filename, false))
            // Nothing is downloaded, so the name is dropped again and an idle service stops, as
            // after a finished download.
            downloadingFiles?.remove(info.filename)
            if (downloadingFiles.isNullOrEmpty()) {
                downloadingFiles = null
                stopSelf()
            }
        } else {
            // Each request gets its own task; AsyncTask.execute runs tasks one after another on a
            // shared serial executor, so queued files download in order.
            val task = DownloadTask(resourceManager, file, this, info.targetPath)
            task.execute(info.url)
        }
    }

    // 构建通知对象
    private fun buildNotification(filename: String, progress: Int = 0): Notification {
        val channelId = ChannelHelper.DaemonNotificationChannel.channelId(this)
        // A progress of 0 shows an indeterminate bar; the notification is not ongoing, has minimum
        // priority and shows no timestamp.
        return NotificationCompat.Builder(
            this,
            channelId
        )
            .setContentTitle(getString(R.string.downloading_xx, filename))
            .setProgress(100, progress, progress == 0)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setWhen(0)
            .setOngoing(false)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setShowWhen(false)
            .build()
    }

    /**
     * Folds the name's characters: the running value plus each character code is turned into text
     * and its first digit kept, so "ab" gives 97+98=195, then '1', which is id 49. Names of two or
     * more characters map to 48–57, a single character gives its own code, and an empty name makes
     * reduce throw.
     */
    private fun computeNotificationId(filename: String): Int {
        return filename.toCharArray().reduce { acc, c ->
            (acc + c.code).toString()[0]
        }.code
    }

    // 更新通知进度
    private fun showProgressNotification(filename: String, progress: Int) {
        val notificationManager = NotificationManagerCompat.from(this)
        // A progress of 100 or more cancels the notification instead of redrawing it.
        if (progress < 100) {
            val notification = buildNotification(filename, progress)
            notificationManager.notify(computeNotificationId(filename), notification)
        } else {
            // Cancel the notification after completion
            notificationManager.cancel(computeNotificationId(filename))
        }
    }

    companion object {

        // 记录正在下载的文件名
        var downloadingFiles: HashSet<String>? = null
        private const val EXTRA_DOWNLOAD_INFO = "download_info"
        /**
         * From API 26 the service is started with startForegroundService, and onStartCommand then
         * calls startForeground.
         */
        fun start(context: Context, downloadInfo: DownloadInfo) {
            val intent = Intent(context, DownloadService::class.java)
            intent.putExtra(EXTRA_DOWNLOAD_INFO, downloadInfo)
            if (android.os.Build.VERSION.SDK_INT >= 26) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, or one without the extra, does no work and leaves the foreground state
        // untouched.
        val downloadInfo = intent?.getParcelableExtra<DownloadInfo>(EXTRA_DOWNLOAD_INFO)
            ?: return super.onStartCommand(intent, flags, startId)
        val notification = buildNotification(downloadInfo.filename)
        // Uses the same id as the progress notifications for this file name, so later updates
        // replace this notification.
        startForeground(computeNotificationId(downloadInfo.filename), notification)
        enqueueDownload(downloadInfo)
        return super.onStartCommand(intent, flags, startId)
    }
}
