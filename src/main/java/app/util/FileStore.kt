/*
 * Resolves named folders under the app's internal files and cache directories, creating a missing
 * folder on each lookup, and stores or finds content in them. Cached downloads in the origin and
 * widget package folders are matched by the last path segment of their URL. Bitmaps are written as
 * PNG or JPEG, content URIs are copied to a path, and files are shared through a FileProvider URI.
 */
package app.util

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.core.content.FileProvider
import app.io.SdkCheck
import app.io.copyToFile
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

object FileStore {

    const val IMAGE_DIR = "image"

    const val FONTS_DIR = "fonts"
    const val ORIGIN_DIR = "origin"
    const val AUDIO_DIR = "audio"
    const val WIDGET_PACKAGES_DIR = "widget_packages"

    const val MUSIC_ART_DIR = "music_art"

    fun saveMusicArt(context: Context, bitmap: Bitmap?) {
        // Despite the constant's name, this is a single file in the cache directory, not a folder;
        // getMusicArtFile reads the same file.
        val file = File(context.cacheDir, MUSIC_ART_DIR)
        // A null bitmap clears the stored art, so getMusicArtFile then returns null.
        if (bitmap == null) {
            if (file.exists()) {
                file.delete()
            }
            return
        }
        FileOutputStream(file).use {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)
        }
    }

    fun getAudioDir(context: Context): File {
        val file = File(context.filesDir, AUDIO_DIR)
        // mkdir creates only the last level. The File is returned whether or not creation
        // succeeded, and the other folder getters follow the same pattern.
        if (!file.exists()) {
            file.mkdir()
        }
        return file
    }

    fun getWidgetPackagesCacheDir(context:Context): File {
        val file = File(context.cacheDir, WIDGET_PACKAGES_DIR)
        if (!file.exists()) {
            file.mkdir()
        }
        return file
    }

    fun getWidgetPackagesDir(context: Context): File {
        val file = File(context.filesDir, WIDGET_PACKAGES_DIR)
        if (!file.exists()) {
            file.mkdir()
        }
        return file
    }

    fun getFileNameFromUrl(url: String?): String {
        if (url == null)  {
            return ""
        }
        // Splits on the platform separator, a slash on Android, and keeps the last segment:
        // a/b/c.zip gives c.zip.
        var fileName = url.split(File.separator).lastOrNull() ?: ""
        return fileName
    }

    fun getShareUri(context: Context, file: File): Uri? {
        return if (SdkCheck.isFileProviderRequired()) {
            // The authority is the package name plus .fileprovider and must match a FileProvider
            // declared with that authority.
            FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
        } else Uri.fromFile(file)
    }

    fun getImageCacheDir(context: Context): File {
        val file = File(context.cacheDir, IMAGE_DIR)
        if (!file.exists()) {
            file.mkdir()
        }
        return file
    }

    fun getImageDir(context: Context): File {
        val file = File(context.filesDir, IMAGE_DIR)
        if (!file.exists()) {
            file.mkdir()
        }
        return file
    }

    fun getImageMimeType(file: File): String {
        val options = BitmapFactory.Options()
        // Only the header is decoded, so no pixel memory is allocated. A file that cannot be
        // decoded leaves outMimeType null and yields an empty string.
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(file.path, options)

        return options.outMimeType ?: ""
    }

    fun getOriginDir(context: Context): File {
        val file = File(context.filesDir, ORIGIN_DIR)
        if (!file.exists()) {
            file.mkdir()
        }
        return file
    }

    fun getFontsDir(context: Context): File {
        val file = File(context.filesDir, FONTS_DIR)
        if (!file.exists()) {
            file.mkdir()
        }
        return file
    }

    fun isOriginCached(url: String?, context: Context): Boolean {
        val fileName = getFileNameFromUrl(url)
        // A match needs only the same last segment, so different URLs that end in the same name
        // count as cached.
        return File(getOriginDir(context), fileName)
            .exists()
    }

    fun isWidgetPackageCached(url: String?, context: Context): Boolean {
        val fileName = getFileNameFromUrl(url)
        return File(getWidgetPackagesDir(context), fileName)
            .exists()
    }

    fun getMusicArtFile(context: Context): File? {
        val file = File(context.cacheDir, MUSIC_ART_DIR)
        return if (file.exists()) {
            file
        } else null
    }

    fun saveBitmapAsPng(context: Context, bitmap: Bitmap, pkg: String): Uri? {
        val file = File(getImageCacheDir(context), pkg.replace("\\.", "_"))
        // Write failures here propagate to the caller; only building the URI is guarded.
        FileOutputStream(file).use {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        val uri = try {
            Uri.fromFile(file)
        } catch (e: Exception) {
            null
        }
        return uri
    }

    fun copyUriToFile(context: Context, path: String, uri: Uri): String? {
        try {
            val parcelFileDescriptor = context.contentResolver.openFileDescriptor(uri, "r")
            FileInputStream(parcelFileDescriptor?.fileDescriptor).use { inputStream ->
                val file = File(path)
                // Unlike CacheUtils.copyUriToCache, this copies without checking whether the
                // target already exists.
                copyToFile(inputStream, path)
                return file.path
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    fun shareFile(context: Context, file: File) {
        try {
            val share = Intent(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_STREAM, getShareUri(context, file))
                .setType("*/*")
            context.startActivity(share)
        } catch (e: Exception) {
            // Resolves to the Any.error extension with FileStore as receiver, so the failure goes
            // to logcat and the error log under that class name.
            error(e.message, e)
        }
    }
}
