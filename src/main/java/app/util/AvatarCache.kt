/*
 * Keeps one avatar image as a single file named avatar under the app cache directory. load shows
 * that file when it exists; otherwise it resolves a URL, fetches the bitmap in a SimpleAsync task,
 * shows the result and hands it to saveBitmap. The file never expires and is only removed by
 * clearCache.
 */
package app.util

import android.content.Context
import android.graphics.Bitmap
import android.widget.ImageView
import app.io.ImageLoader
import app.net.ApiManager
import async.SimpleAsync
import java.io.File
import java.io.FileOutputStream

/**
 * 头像缓存类，注意，永久缓存，不过期
 *
 */
object AvatarCache {

    /**
     * Returns the object itself, so instance and AvatarCache are the same.
     */
    val instance: AvatarCache get() = this

    fun getCachePath(context: Context): String {
        return context.cacheDir.absolutePath + File.separator + "avatar"
    }

    fun clearCache(context: Context) {
        File(getCachePath(context))
            .takeIf {
                it.exists()
            }?.delete()
    }

    /**
     * 加载头像Bitmap，如果cache文件夹中有缓存则读取
     * 否则网络获取并写入到缓存路径
     *
     */
    fun load(context: Context, uload: String?, imageView: ImageView) {
        val path: String = getCachePath(context)
        val cacheFile = File(path)
        if (cacheFile.exists()) {
            //加载缓存
            ImageLoader.loadPathNoAnimate(imageView, path.ensureFileScheme())
        }
        else {
            SimpleAsync(context) {
                // An argument starting with http is used as the URL directly. Anything else goes
                // through ApiManager.getFileUrl, including null, which toString turns into the
                // text "null". A null URL throws, so the error handler runs.
                val url = if (uload != null && uload.startsWith("http"))
                    uload
                else
                    ApiManager.getFileUrl(uload.toString()) ?: throw RuntimeException("requestFileUrl error")
                ImageLoader.fetchBitmapFromPath(context, url)
            }.postResultSafely {
                //写入缓存
                imageView.setImageBitmap(it)
                // The view gets the result even when it is null, but only a non-null bitmap is
                // written to the cache.
                it?.let { bitmap -> saveBitmap(context, bitmap) }
            }.setErrorHandler {
                error(AvatarCache, it.message, it)
            }
        }
    }

    fun saveBitmap(context: Context, bitmap: Bitmap): String? {
        //写入缓存
        val path = getCachePath(context)
        try {
            val cacheFile = File(path)
            if (cacheFile.exists()) {
                cacheFile.delete()
            }
            FileOutputStream(path).use { output ->
                val saveResult = bitmap.compress(Bitmap.CompressFormat.JPEG, 30, output)
                if (saveResult)
                    return path
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

}
