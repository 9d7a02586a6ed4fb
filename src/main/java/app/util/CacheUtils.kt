/*
 * Stores bitmaps, streams and content URIs in FileStore's image and origin folders and returns the
 * saved path, or null after printing the failure's stack trace. The Context extensions only
 * forward to these methods.
 */
package app.util

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import app.io.copyToFile
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream

fun Context.saveBitmap(filename: String, bitmap: Bitmap): String? = CacheUtils.saveBitmap(this, filename, bitmap)

fun Context.copyUriToCache(filename: String, uri: Uri): String? = CacheUtils.copyUriToCache(this, filename, uri)

object CacheUtils {

fun getSmallCacheSize(): Int {
    // Heap limit in kilobytes divided by eight: a 256 MB limit gives 262144 KB and a size of
    // 32768. The large size divides by four instead.
    return (Runtime.getRuntime().maxMemory() / 1024).toInt() / 8
}

fun getLargeCacheSize(): Int {
    return (Runtime.getRuntime().maxMemory() / 1024).toInt() / 4
}

fun saveBitmap(context: Context, filename: String, bitmap: Bitmap): String? {
    return try {
        val path = File(FileStore.getImageDir(context), filename).path
        FileOutputStream(path).use { out ->
            val result = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
            // A false compress result gives null, though the opened file remains on disk;
            // returning from inside use still closes the stream.
            if (result) {
                return path
            }
        }
        null
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}

fun writeStreamToFile(context: Context, filename: String, inputStream: InputStream): String? {
    return try {
        inputStream.use {
            val file = File(FileStore.getOriginDir(context), filename)
            // An existing file with that name is returned without reading the stream, so the first
            // copy under a name is kept.
            if (!file.exists())
                copyToFile(inputStream, file.path)
            file.path
        }
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}

fun copyUriToCache(context: Context, filename: String, uri: Uri): String? {
    try {
        val parcelFileDescriptor = context.contentResolver.openFileDescriptor(uri, "r")
        // A null descriptor makes the FileInputStream constructor throw NullPointerException, and
        // the catch turns that into null.
        FileInputStream(parcelFileDescriptor?.fileDescriptor).use {
            val file = File(FileStore.getOriginDir(context), filename)
            if (!file.exists())
                copyToFile(it, file.path)
            return file.path
        }
    } catch (e: Exception) {
        e.printStackTrace()
        return null
    }
}

}
