/*
 * Starts a file download through DownloadService, then fires a type-specific API call in the
 * background whose result and errors are discarded.
 */
package app.util

import android.content.Context
import app.model.DownloadInfo
import app.model.DownloadModel
import app.net.ApiClient
import async.SimpleAsync
import me.sysavan.widgetx.service.foreground.DownloadService

class DownloadStarter(val context: Context) {
    fun startDownload(downloadModel: DownloadModel) {
        // Without a URL nothing is downloaded and no API call is made.
        val url = downloadModel.downloadUrl ?: return
        // 根据类型选择下载目录，类型4（组件包）使用另一目录，图片(8)和GIF(16)进入图片库
        val targetDir = if (downloadModel.type != 4) {
            FileStore.getOriginDir(context)
        } else {
            FileStore.getWidgetPackagesDir(context)
        }
        val downloadInfo = DownloadInfo.create(targetDir, url)
        DownloadService.start(context, downloadInfo)
        // 按类型调用对应接口
        executeDownloadTask(downloadModel)
    }

    fun executeDownloadTask(downloadModel: DownloadModel) {
        // A null uniqueId ends the block early with no request, and types other than 4, 8 and 16
        // make no call.
        SimpleAsync(context) {
            val client = ApiClient()
            when (downloadModel.type) {
                4 -> client.downloadWpg(downloadModel.uniqueId ?: return@SimpleAsync)
                8 -> client.downloadPicture(downloadModel.uniqueId ?: return@SimpleAsync)
                16 -> client.downloadGif(downloadModel.uniqueId ?: return@SimpleAsync)
                else -> {}
            }
        }.postResultSafely {
            // 结果无需处理
        }.setErrorHandler {
            // 忽略错误
        }
    }
}
