package me.sysavan.widgetx.ui.resource.wpg

import android.content.Context
import android.os.AsyncTask
import app.io.copyStream
import app.util.FileStore
import java.io.File
import java.io.IOException
import java.util.zip.ZipFile

/**
 * Unpacks widget packages into the widget packages cache folder, the place where ExportTask lays a
 * package out before zipping it: "name.wpg" holding "name/metadata" gives <cache>/name/metadata.
 * onDone runs on the main thread once every package is unpacked; a package that cannot be read
 * stops the task without it.
 */
class UnzipWpgTask(
    context: Context,
    private val onDone: () -> Unit
) : AsyncTask<File, Unit, Boolean>() {

    private val appContext = context.applicationContext

    override fun doInBackground(vararg params: File): Boolean {
        val outputDir = FileStore.getWidgetPackagesCacheDir(appContext).canonicalFile
        return try {
            params.forEach { file ->
                ZipFile(file).use { zip ->
                    zip.entries().asSequence().forEach { entry ->
                        val target = File(outputDir, entry.name).canonicalFile
                        // An entry such as "../x" would land outside the folder and is skipped.
                        if (!target.path.startsWith(outputDir.path + File.separator)) return@forEach
                        if (entry.isDirectory) {
                            target.mkdirs()
                        } else {
                            target.parentFile?.mkdirs()
                            zip.getInputStream(entry).use { input ->
                                target.outputStream().use { output -> input.copyStream(output) }
                            }
                        }
                    }
                }
            }
            true
        } catch (e: IOException) {
            false
        }
    }

    override fun onPostExecute(result: Boolean?) {
        if (result == true) {
            onDone()
        }
    }
}
