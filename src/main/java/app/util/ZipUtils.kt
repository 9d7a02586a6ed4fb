/*
 * Writes a file or a whole directory tree into a single zip archive. Entry names start with the
 * root's own name, followed by each file's path below it.
 */
package app.util

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object ZipUtils {
    fun zipFile(file: File, targetFile: File) {
        FileOutputStream(targetFile).use { fos ->
            ZipOutputStream(fos).use { zos ->
                addToZip(file, zos, "")
            }
        }
    }

    @Throws(FileNotFoundException::class)
    private fun addToZip(file: File, zos: ZipOutputStream, path: String?) {
        // A null or blank path marks the top level, where the name gets no prefix.
        val pare = if (path.isNullOrBlank()) null else path + File.separator
        val name = (pare ?: "") + file.name
        // Directories get no entry of their own, so empty ones are left out, and a null listFiles
        // result is skipped.
        if (file.isDirectory) {
            file.listFiles()?.forEach { folder ->
                addToZip(folder, zos, name)
            }
        } else {
            val zipEntry = ZipEntry(name)
            zos.putNextEntry(zipEntry)
            FileInputStream(file).use { fis ->
                val buffer = ByteArray(1024)
                var len: Int
                do {
                    len = fis.read(buffer)
                    if (len > 0) zos.write(buffer, 0, len)
                } while (len > 0)
                zos.flush()
            }
        }
    }
}
