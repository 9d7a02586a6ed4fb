/*
 * Stores PNG icons in a "predefinedImage" folder under the app's files directory, and falls back
 * to a folder of the same name in assets. imageNameFor turns an item code into a file name, and
 * the play/pause code chooses its name from the stored music state. loadAlbumOrImage uses that
 * name to try the disk copy first and then the asset. cacheImage copies a file in and creates the
 * folder through getImageDir. The other lookups build the same path without creating it, so they
 * work before anything is cached.
 */
package app.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.session.PlaybackState
import app.prefs.getInt
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

object PredefinedImageCache {

    const val IMAGE_DIR_NAME = "predefinedImage"

    fun cacheImage(context: Context, file: File, filename: String) {
        val dir = getImageDir(context)

        // An existing file with this name is replaced, because FileOutputStream truncates the
        // target before the copy.
        val savedFile = File(dir, filename)
        FileInputStream(file).use { input ->
            FileOutputStream(savedFile).use { output ->
                input.copyTo(output)
            }
        }

    }

    /**
     * 删除指定文件名的背景图
     */
    fun deleteImage(context: Context, filename: String?) {
        // A null name does nothing, and a missing file is skipped without error.
        if (filename == null) return
        val dir = File(context.filesDir, IMAGE_DIR_NAME)
        val file = File(dir, filename)
        if (file.exists()) {
            file.delete()
        }
    }

    /**
     * 获取目录，不存在则创建
     */
    fun getImageDir(context: Context): File {
        val dir = File(context.filesDir, IMAGE_DIR_NAME)
        // mkdir creates only this one level; it relies on filesDir already existing.
        if (!dir.exists()) dir.mkdir()
        return dir
    }

    fun getImageFile(context: Context, filename: String): File? {
        val file = File(File(context.filesDir, IMAGE_DIR_NAME), filename)
        // Returns null instead of a File that does not exist, so callers can branch with a null
        // check.
        return if (file.exists()) file else null
    }

    fun imageNameFor(itemCode: String): String {
        // Any code other than play_or_pause maps to "<itemCode>.png", for example "next_song"
        // becomes "next_song.png".
        return when (itemCode) {
            "play_or_pause" -> {
                // With no stored state the default is STATE_NONE, which is not STATE_PLAYING, so
                // "play.png" is chosen; only STATE_PLAYING gives "pause.png".
                val state = getInt("music_state", PlaybackState.STATE_NONE)
                if (state == PlaybackState.STATE_PLAYING) "pause.png" else "play.png"
            }

            else -> "$itemCode.png"
        }
    }

    /**
     * 获取指定 key 对应的缓存图片 File 列表
     */
    fun getControlImages(context: Context, key: String): ArrayList<File> {
        val dir = File(context.filesDir, IMAGE_DIR_NAME)
        val list = ArrayList<File>()
        // Only these three keys can return files, and any other key gives an empty list. For
        // play_or_pause, play comes before pause and either one may be absent, so the list holds 0
        // to 2 files.
        when (key) {
            "play_or_pause" -> {
                val f1 = File(dir, "play.png")
                if (f1.exists()) list.add(f1)
                val f2 = File(dir, "pause.png")
                if (f2.exists()) list.add(f2)
            }

            "previous_song" -> {
                val f = File(dir, "previous_song.png")
                if (f.exists()) list.add(f)
            }

            "next_song" -> {
                val f = File(dir, "next_song.png")
                if (f.exists()) list.add(f)
            }

            else -> {}
        }
        return list
    }

    /**
     * 判断指定文件名的背景图是否存在
     */
    fun hasImage(context: Context, filename: String?): Boolean {
        // A null name counts as absent.
        if (filename == null) return false
        val dir = File(context.filesDir, IMAGE_DIR_NAME)
        return File(dir, filename).exists()
    }

    /**
     * 判断是否为预定义控件的图标
     */
    fun isPredefinedName(key: String?): Boolean {
        if (key == null) return false
        val names =
            listOf("play.png", "pause.png", "previous_song.png", "next_song.png")
        // Only the last path segment is compared, so "x/y/pause.png" matches, but "pause" without
        // ".png" does not.
        return key.split("/").last() in names
    }


    fun loadAlbumOrImage(context: Context, itemCode: String?): Bitmap? {
        if (itemCode == null) return null

        val filename = imageNameFor(itemCode)
        // For album_cover the disk file comes from FileStore instead, but filename is still
        // "album_cover.png" and is still used for the assets fallback.
        val file = if (itemCode == "album_cover") {
            FileStore.getMusicArtFile(context)
        } else {
            getImageFile(context, filename)
        }

        // 1. 优先尝试磁盘缓存
        if (file != null && file.exists()) {
            // decodeStream gives null for data it cannot decode, and in that case the code moves
            // on to the asset.
            val bitmap = FileInputStream(file).use { BitmapFactory.decodeStream(it) }
            if (bitmap != null) return bitmap
        }

        // 2. 回退到 assets 中的默认图片
        return try {
            // Opening a missing asset throws, and every exception here becomes a null result.
            context.assets.open("$IMAGE_DIR_NAME/$filename").use { BitmapFactory.decodeStream(it) }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * 从磁盘加载背景图bitmap
     */
    fun loadCachedBitmap(context: Context, filename: String?): Bitmap? {
        if (filename == null) return null
        val dir = File(context.filesDir, IMAGE_DIR_NAME)
        // 尝试从磁盘的背景图中加载
        var bitmap: Bitmap? = null
        // The folder is not created here. If it is missing, the disk step is skipped and only
        // assets are tried.
        if (dir.exists()) {
            val file = File(dir, filename)
            if (file.exists()) {
                FileInputStream(file).use { bitmap = BitmapFactory.decodeStream(it) }
            }
        }
        // 未能从磁盘加载背景图，加载默认的背景图
        if (bitmap == null) {
            // Failures from assets are swallowed, so the result stays null when neither source
            // yields a bitmap.
            try {
                context.assets.open("$IMAGE_DIR_NAME/$filename")
                    .use { bitmap = BitmapFactory.decodeStream(it) }
            } catch (_: Exception) {
            }
        }
        return bitmap
    }

}
