/*
 * Restores a text element's font and text origin when a package is imported, and lists the font
 * file the element refers to for export. unpack stamps fresh create and modify times and copies
 * the font out of the zip into the fonts directory if it isn't there yet. It then links the
 * element to a stored text origin.
 */
package app.export

import android.content.Context
import app.entity.TextElement
import app.io.copyStream
import app.util.FileStore
import app.widget3.TextOriginDao
import java.io.File
import java.util.zip.ZipFile

class FontHandler(
    val element: TextElement
) : ExportResolver {

    override fun unpack(context: Context, zipFile: ZipFile) {
        val time = System.currentTimeMillis()
        element.apply {
            createTime = time
            modifyTime = time
        }

        if (element.typeface.toString().isNotBlank()) {
            val fontsDir = FileStore.getFontsDir(context)
            val file = File(fontsDir, element.typeface.toString())
            // Every entry whose name contains the typeface name writes to the same file, so the
            // last match wins; a font already present is not overwritten.
            if (!file.exists() && isWithin(fontsDir, file)) {
                zipFile.entries().iterator().forEach {
                    if (it.name.contains(element.typeface.toString())) {
                        val stream = zipFile.getInputStream(it) ?: return@forEach
                        stream.use { input ->
                            file.outputStream().use { output ->
                                input.copyStream(output)
                            }
                        }
                    }
                }
            }
        }
        element.textOrigin?.let { origin ->
            val dao = TextOriginDao()
            // Origins are matched by url. An unknown one is saved and its id used, while a known
            // one reuses the stored id, so repeated imports add no second copy.
            val originInDatabase = dao.getAllTextOrigins().find {
                it.url == element.textOrigin?.url
            }
            if (originInDatabase == null) {
                dao.saveTextOrigin(origin)
                element.originId = origin.id
            } else {
                element.originId = originInDatabase.id
            }
        }
    }

    override fun getReferencedFiles(context: Context): List<File> {
        return  element.typeface?.let {
            listOfNotNull(
                File(FileStore.getFontsDir(context), it).takeIf { it.exists() }
            )
        }.orEmpty()
    }

    /**
     * Compares canonical paths with a trailing separator, so "../" names, a sibling folder such as
     * fonts2 next to fonts, and the directory itself are all rejected.
     */
    private fun isWithin(dir: File, file: File): Boolean {
        val base = dir.canonicalPath
        return file.canonicalPath.startsWith(base + File.separator)
    }

}
