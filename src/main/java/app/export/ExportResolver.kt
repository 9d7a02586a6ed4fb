/*
 * Declares the two hooks an exportable element implements: listing the files to pack, and
 * restoring them from an opened package zip.
 */
package app.export

import android.content.Context
import java.io.File
import java.util.zip.ZipFile

/**
 * What an element needs when a widget package is written or read: the files it refers to, and
 * how to restore them from a package.
 */
interface ExportResolver {
    fun unpack(context: Context, zipFile: ZipFile)

    fun getReferencedFiles(context: Context): List<File>
}
