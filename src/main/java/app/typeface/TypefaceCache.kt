/*
 * Creates Typefaces from font files in the app fonts directory and caches each one by file name so
 * later loads reuse it.
 */
package app.typeface

import android.content.Context
import android.graphics.Typeface
import app.util.FileStore
import java.io.File

/**
 * 字体缓存
 */
object TypefaceCache {

    val instance: TypefaceCache get() = this
    /**
     * Entries are never removed.
     */
    private val typefaces = hashMapOf<String, Typeface>()

    /**
     * 加载字体
     */
    fun loadTypeface(context: Context, typeface: String): Typeface? {
        // A cache hit returns without checking that the file still exists.
        val cacheTypeFace = typefaces[typeface]
        if (cacheTypeFace != null) {
            return cacheTypeFace
        }
        val file = File(FileStore.getFontsDir(context), typeface)
        if (!file.exists()) {
            // A missing file or a failed load returns null and caches nothing, so the next call
            // tries again.
            return null
        }
        return try {
            Typeface.createFromFile(file).also {
                typefaces[typeface] = it
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    fun renameTypeface(originFilename: String, newFilename: String) {
        // The old name stays cached too. Nothing happens if the old name was never loaded.
        val cacheTypeFace = typefaces[originFilename]
        if (cacheTypeFace != null) {
            typefaces[newFilename] = cacheTypeFace
        }
    }
}
