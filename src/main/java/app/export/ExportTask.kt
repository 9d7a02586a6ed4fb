/*
 * Builds a widget package file on a background thread from the given widget entries and reports
 * progress and outcome to an ExportListener. doInBackground stages everything in a fresh cache
 * folder: a metadata file first, then one subfolder per entry that the entry fills itself. The
 * folder is then zipped into the packages directory and removed. status is set only on the failure
 * paths, so onPostExecute can hand the reason to onFailed when the result is null.
 */
package app.export

import android.content.Context
import android.os.AsyncTask
import app.media.AnnotationFilter
import app.util.FileStore
import app.util.ZipUtils
import app.widget.factory.WidgetEntry
import com.google.gson.GsonBuilder
import java.io.File
import java.io.PrintWriter

class ExportTask(
    val context: Context,
    val filename: String,
    val author: String?,
    val exportTypeface: Boolean,
    val forceExport: Boolean,
    val progress: ExportListener
) : AsyncTask<WidgetEntry, Int, File>() {

    companion object {
        const val STATUS_OK = 0
        const val STATUS_EXISTS = 1
        const val STATUS_MKDIR_FAILED = 2
    }

    /**
     * Failure reason read by onPostExecute; it stays STATUS_OK unless a path returns null.
     */
    private var status = 0

    override fun doInBackground(vararg params: WidgetEntry?): File? {
        val cacheDir = FileStore.getWidgetPackagesCacheDir(context)
        val widgetCache = File(cacheDir, filename)
        if (widgetCache.exists()) {
            widgetCache.deleteRecursively()
        }
        if (!widgetCache.mkdir()) {
            status = STATUS_MKDIR_FAILED
            return null
        }
        writeMetadata(widgetCache, params)
        publishProgress(5)
        val filter = AnnotationFilter()
        val gson = GsonBuilder()
            .setPrettyPrinting()
            .addSerializationExclusionStrategy(filter)
            .addDeserializationExclusionStrategy(filter)
            .create()
        // Entries share 75 points after the 5 given for metadata, by integer division. With 3
        // entries each adds 25, reporting 30, 55 and 80 before the final 100; with 4 entries each
        // adds 18, ending at 77.
        val progressPerContent = (100 - 25) / params.size
        params.forEachIndexed { index, entry ->
            if (entry == null) return@forEachIndexed
            val widget = File(widgetCache, entry.dirName())
            if (widget.exists()) {
                widget.delete()
            }
            if (widget.mkdir()) {
                entry.writeTo(widget, gson, exportTypeface)
                publishProgress(progressPerContent * (index + 1) + 5)
            }
        }
        // A single entry yields a .wpg file, several entries a .wpgs file.
        val target = File(
            FileStore.getWidgetPackagesDir(context),
            "$filename${if (params.size == 1) ".wpg" else ".wpgs"}"
        )
        if (target.exists()) {
            // Without forceExport an existing package is kept and the task fails with
            // STATUS_EXISTS; this check comes only after all entries were staged.
            if (!forceExport) {
                status = STATUS_EXISTS
                return null
            } else {
                target.delete()
            }
        }
        ZipUtils.zipFile(widgetCache, target)
        widgetCache.deleteRecursively()
        publishProgress(100)
        return target
    }

    private fun writeMetadata(cacheDir: File, params: Array<out WidgetEntry?>) {
        val metadata = listOf(
            "filename" to filename,
            "author" to author,
            "createTime" to System.currentTimeMillis().toString(),
            "widgetNum" to params.size.toString()
        )

        val metadataFile = File(cacheDir, "metadata")

        metadataFile.outputStream().use { stream ->
            PrintWriter(stream).use { writer ->
                for (item in metadata) {
                    writer.println("${item.first}=${item.second}")
                }
            }
        }
    }

    override fun onPostExecute(result: File?) {
        if (result != null) {
            progress.onComplete(result)
        } else {
            progress.onFailed(status)
        }
    }

    override fun onProgressUpdate(vararg values: Int?) {
        super.onProgressUpdate(*values)
        // Only the first published value is forwarded; a missing or null value reports 0.
        progress.onProgress(values.firstOrNull() ?: 0)
    }

    interface ExportListener {
        fun onFailed(status: Int)
        fun onComplete(file: File)
        fun onProgress(progress: Int)
    }
}
