/*
 * Restores a picture element's image files from an imported package and lists the files the
 * element refers to for export. unpack walks the zip entries once and routes each to one of three
 * branches. Predefined control images go to the shared cache through buildImage, and the processed
 * image is copied under a new unique name. The original is placed in the origin directory and,
 * when no processed image was found yet, cropped to make one. If no processed image results and
 * the image has no predefined key, the original itself is copied as the processed image.
 */
package app.export

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.graphics.Rect
import android.net.Uri
import app.entity.PictureElement
import app.entity.WidgetImage
import app.io.HashUtils
import app.io.copyStream
import app.util.CacheUtils
import app.util.FileStore
import app.util.PredefinedImageCache
import app.util.ensureFileScheme
import app.widget3.ImageRepository
import java.io.File
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

class ImageHandler(
    val element: PictureElement
) : ExportResolver {

    override fun unpack(context: Context, zipFile: ZipFile) {
        val time = System.currentTimeMillis()
        element.apply {
            createTime = time
            modifyTime = time
        }
        val image = element.image ?: return
        image.apply {
            createTime = time
            modifyTime = time
        }
        var hasProcess = false
        var hasCrop = false
        zipFile.entries().iterator().forEach {
            // Once both the processed image and the original are handled, the next entry ends
            // unpack. This also skips the fallback below, which is not needed because hasProcess
            // is set.
            if (hasCrop && hasProcess) return
            if (PredefinedImageCache.isPredefinedName(it.name)) {
                val zipImage = buildImage(context, zipFile, it)
                // the file buildImage wrote, under the entry's own name (e.g. "next_song.png")
                PredefinedImageCache.cacheImage(
                    context,
                    File(zipImage.path ?: return),
                    it.name.split("/").lastOrNull() ?: return@forEach
                )
            } else if (it.name.contains(image.path.toString())) {
                // The time plus a random UUID gives a name that won't clash with images already
                // stored.
                val file = File(FileStore.getImageDir(context), "${time}_${UUID.randomUUID()}")
                image.path = file.path
                zipFile.getInputStream(it).use { i ->
                    file.outputStream().use { o -> i.copyStream(o) }
                }
                hasProcess = true
            } else if (it.name.contains(image.originPath.toString())) {
                val originDir = FileStore.getOriginDir(context)
                val file = File(originDir, image.originPath.toString())
                // Names that resolve outside the origin directory are skipped.
                if (!isWithin(originDir, file)) return@forEach
                image.originPath = file.path
                // An original already present is reused, not rewritten, and the element is pointed
                // at its absolute path.
                if (!file.exists()) {
                    zipFile.getInputStream(it).use { i ->
                        file.outputStream().use { o -> i.copyStream(o) }
                    }
                }
                // No processed image in the package: crop it out of the original
                if (!hasProcess) {
                    if (image.left != null && image.right != null && image.top != null && image.bottom != null) {
                        // Bounds must be non-empty and start at zero or above. For example, left
                        // 10, top 20, right 110 and bottom 70 decode a 100 by 50 region, which is
                        // saved as a lossless PNG.
                        if (image.right!! > image.left!! && image.bottom!! > image.top!! && image.left!! >= 0 && image.top!! >= 0) {
                            val rect =
                                Rect(image.left!!, image.top!!, image.right!!, image.bottom!!)
                            val regionDecoder = BitmapRegionDecoder.newInstance(
                                file.inputStream(),
                                true
                            )
                            val options = BitmapFactory.Options()
                            val imageFile = File(FileStore.getImageDir(context), "${time}_${UUID.randomUUID()}")
                            image.path = imageFile.path
                            val bitmap = regionDecoder?.decodeRegion(rect, options)
                            imageFile.outputStream().use { o ->
                                bitmap?.compress(
                                    Bitmap.CompressFormat.PNG,
                                    100,
                                    o
                                )
                            }
                            hasProcess = true
                        }
                    }
                }
                // Set even when cropping was skipped, so the original counts as handled.
                hasCrop = true
            }
        }
        // Fallback used when neither the package nor a crop supplied a processed image; predefined
        // images keep their key and need no copy.
        if (!hasProcess && image.imageKey == null) {
            val f = File(image.originPath.toString())
            // Copies only a file that exists and canonically lies under the origin directory, as
            // the origin branch stores it.
            if (!isWithin(FileStore.getOriginDir(context), f) || !f.exists()) return
            val t = File(FileStore.getImageDir(context), "${time}_${UUID.randomUUID()}")
            image.path = t.path
            f.inputStream().use { i ->
                t.outputStream().use { o ->
                    i.copyStream(o)
                }
            }
        }
    }

    override fun getReferencedFiles(context: Context): List<File> {
        val paths = ArrayList<File>()
        element.image?.originPath?.let {
            (if (it == "null") null else it)?.let {
                // the file a file URI names: File of the URI text itself never exists
                paths.add(File(Uri.parse(ensureFileScheme(it)).path ?: it))
            }
        }
        // A predefined key adds the control images cached under it.
        element.image?.imageKey?.let {
            paths.addAll(
                PredefinedImageCache.getControlImages(context, it)
            )
        }
        return paths
    }

    /**
     * Stores an entry as a predefined image. The MD5 of its content is both the key and the cache
     * file name, and its origin path is just the current time as text. The record is saved to the
     * image repository before it is returned.
     */
    fun buildImage(
        context: Context,
        zipFile: ZipFile,
        it: ZipEntry
    ): WidgetImage {
        val imageKey = HashUtils.md5Stream(zipFile.getInputStream(it))
        val time = System.currentTimeMillis()
        val widgetImage = WidgetImage(
            path = CacheUtils.writeStreamToFile(
                context,
                imageKey,
                zipFile.getInputStream(it)
            ),
            imageKey = imageKey,
            originPath = time.toString(),
            createTime = time,
            modifyTime = time
        )
        ImageRepository().saveImage(widgetImage)
        return widgetImage
    }

    /**
     * Same canonical containment test as in FontHandler: the trailing separator rejects sibling
     * folders that share the prefix, as well as the directory itself.
     */
    private fun isWithin(dir: File, file: File): Boolean {
        val base = dir.canonicalPath
        return file.canonicalPath.startsWith(base + File.separator)
    }

}
