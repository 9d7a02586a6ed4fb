/*
 * Resolves directories and files under an app context's cache and files roots. Every helper ends
 * in resolveInDirectory, which joins the path fragments with "/" and creates the directory chain,
 * so returned directories exist. The file getters create only the parent directory, never the file
 * itself. clearCache empties the cache root but keeps the root.
 */
package app.util

import android.content.Context
import java.io.File

/**
 * Instances come only from create, and the roots are read once when the object is built.
 */
class AppFileManager private constructor(context: Context) {

    companion object {
        fun create(context: Context): AppFileManager = AppFileManager(context)
    }

    /**
     * 应用上下文
     */
    val appContext: Context = context.applicationContext

    /**
     * 缓存根目录
     */
    val cacheDir: File = context.cacheDir

    /**
     * 文件根目录
     */
    val fileDir: File = context.filesDir

    /**
     * 获取缓存目录下的指定文件路径
     *
     * @param filename 文件名
     * @param paths 从缓存目录出发的相对路径片段，不可为空
     * @return 指向目标路径的File对象，父目录会被自动创建
     */
    fun getCacheFile(filename: String, vararg paths: String): File {
        val baseDir = getCacheSubDir(*paths)
        return File(baseDir, filename)
    }

    /**
     * 获取缓存目录下的子目录，若不存在则自动创建
     *
     * @param paths 子目录相对路径片段，不可为空
     * @return 对应的子目录File对象
     */
    fun getCacheSubDir(vararg paths: String): File {
        return resolveInDirectory(cacheDir, *paths)
    }

    /**
     * 获取应用专属files目录下的指定文件路径
     *
     * @param filename 文件名
     * @param paths 从files目录出发的相对路径片段，不可为空
     * @return 指向目标路径的File对象，父目录会被自动创建
     */
    fun getFilesFile(filename: String, vararg paths: String): File {
        val baseDir = getFilesSubDir(*paths)
        return File(baseDir, filename)
    }

    /**
     * 获取应用专属files目录下的子目录，若不存在则自动创建
     *
     * @param paths 子目录相对路径片段，不可为空
     * @return 对应的子目录File对象
     */
    fun getFilesSubDir(vararg paths: String): File {
        return resolveInDirectory(fileDir, *paths)
    }

    /**
     * 获取缓存目录下的kwgt/temp临时目录
     *
     * @return 临时目录File对象
     */
    fun getTempFile(): File {
        return getCacheSubDir("kwgt", "temp")
    }

    /**
     * 获取临时ZIP压缩包文件，位于缓存目录
     *
     * @return 用于保存ZIP的临时文件
     */
    fun getTempZipFile(): File {
        // Resolves to cache/kwgt/tmp.zip and creates cache/kwgt on the way.
        return getCacheFile("tmp.zip", "kwgt")
    }

    /**
     * 清理缓存目录，删除全部子文件或目录
     */
    fun clearCache() {
        // listFiles yields null if the root is not a readable directory, and then nothing is
        // deleted; failed deletions are not reported.
        cacheDir.listFiles()?.forEach { file ->
            file.deleteRecursively()
        }
    }

    /**
     * 将路径片段以"/"拼接为指定根目录下的目录，并创建该目录
     *
     * @param parentDir 根目录File对象
     * @param paths 路径片段，为空时抛出UnsupportedOperationException
     * @return 目标目录File对象
     */
    fun resolveInDirectory(parentDir: File, vararg paths: String): File {
        // reduce throws on an empty vararg; ("kwgt", "temp") becomes "kwgt/temp".
        val targetDir = File(parentDir, paths.reduce { acc, path -> "$acc/$path" })
        // The result of mkdirs is ignored, so a directory that already exists and one that could
        // not be created are both returned the same way.
        targetDir.mkdirs()
        return targetDir
    }
}
