/*
 * Handles a picker result by copying the returned Uri's content into the audio directory, then
 * setting the fragment's audioPath and its text field to the new file name. If the result failed
 * or carries no Uri, nothing happens. If the stream can't be opened or the copy throws, the
 * fragment shows an error and the path is left as it was.
 */
package me.sysavan.widgetx.widget.gif.fragments

import android.content.Context
import android.content.Intent
import app.io.copyStream
import app.util.FileStore
import me.sysavan.widgetx.R
import java.io.File

/**
 * 将返回的 Uri 导入本地文件的回调
 */
class GifWidgetImportCallback(val context: Context, val fragment: GifWidgetFragment) :
    (Boolean, Intent?) -> Unit {
    override fun invoke(success: Boolean, data: Intent?) {
        val uri = data?.data
        if (success && uri != null) {
            // 现将 Uri 复制到本地文件中
            val audioDir = FileStore.getAudioDir(context)
            // Only the base name of the last segment is kept, so a segment "a/b.mp3" gives
            // "b.mp3"; an empty name, "." or ".." falls back to the current time in milliseconds,
            // which keeps the file inside audioDir.
            val fileName = uri.pathSegments.lastOrNull()
                ?.let { File(it).name }
                ?.takeIf { it.isNotEmpty() && it != "." && it != ".." }
                ?: System.currentTimeMillis().toString()
            val audioFile = File(audioDir, fileName)
            val inputStream = context.contentResolver.openInputStream(uri)
            if (inputStream == null) {
                // 无法打开只好放弃
                fragment.showError(context.getString(R.string.unknown_error))
                return
            }
            inputStream.use { input ->
                audioFile.outputStream().use {
                    try {
                        copyStream(input, it)
                    } catch (e: Exception) {
                        fragment.showError(context.getString(R.string.unknown_error))
                        // Returning here skips the path update, and both use blocks still close
                        // their streams.
                        return
                    }
                    fragment.audioPath = fileName
                    fragment.binding.audioPathEditText.setText(fragment.audioPath)
                }
            }
        }
    }

}
