/*
 * Turns a widget image into bitmaps. Predefined images named by imageKey come from a cache, and
 * file images come from path or originPath. loadBitmap tries a thumbnail and falls back to
 * decodeCropped. decodeCropped samples large originals down and cuts the crop rectangle with a
 * region decoder. It can also write the crop to the cache, repoint path at that file and persist
 * the image.
 */
package image

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.graphics.Rect
import android.os.Looper
import android.widget.ImageView

import app.entity.WidgetImage
import app.io.ImageLoader
import app.widget3.ImageRepository
import app.util.CacheUtils
import app.util.PredefinedImageCache
import app.util.blurBitmap
import app.util.createRoundedBitmap
import app.util.error
import app.util.toFileUri

import java.io.File
import java.io.FileInputStream

import kotlin.concurrent.thread

/**
 * Keyed images are blurred and rounded to width and height, while file images give a thumbnail of
 * path. On failure, only file images retry through decodeCropped, which is the one place save is
 * used.
 */
fun WidgetImage.loadBitmap(context: Context,
                           width: Float,
                           height: Float,
                           save: Boolean = false): Bitmap? {
  return try {
    if (imageKey != null) {
      PredefinedImageCache.loadAlbumOrImage(context, imageKey)?.let {
        it.blurBitmap(context, blur, width, height).createRoundedBitmap(radius, width, height)
      }
    } else {
      ImageLoader.fetchPathThumbnail(context, path.toFileUri())
    }
  } catch (e: Exception) {
    try {
      if (imageKey != null) {
        null
      } else {
        decodeCropped(context, save)
      }
    } catch (ee: Exception) {
      null
    }
  }
}

fun WidgetImage.decodeCropped(context: Context, save: Boolean = false): Bitmap? {
  try {
    return if (imageKey != null) {
      PredefinedImageCache.loadAlbumOrImage(context, imageKey)
    } else {
      val cropRect = this@decodeCropped.cropRect()
      val options = BitmapFactory.Options()
      options.inJustDecodeBounds = true
      FileInputStream(File(this.originPath)).use {
        BitmapFactory.decodeStream(it, null, options)
      }
      val originWidth = options.outWidth
      // Integer division picks the sample factor. A width of 1500 gives 2, and 1439 or anything up
      // to 720 gives 1.
      options.inSampleSize = if (originWidth <= 720) 1 else originWidth / 720
      options.inJustDecodeBounds = false
      if (cropRect == null) {
        FileInputStream(File(this.originPath)).use {
          val bitmap = BitmapFactory.decodeStream(it, null, options)
          bitmap
        }
      } else {
        FileInputStream(File(this.originPath)).use {
          val decoder: BitmapRegionDecoder =
            BitmapRegionDecoder.newInstance(it, true) ?: return null
          val inSampleSize = options.inSampleSize
          val rect = Rect(cropRect)
          // The crop is scaled up by the sample factor into original pixel coordinates, and
          // decodeRegion then shrinks it by the same factor. With factor 2, a crop of
          // (10,20,110,220) becomes (20,40,220,440) and decodes to about 100 by 200.
          rect.top *= inSampleSize
          rect.left *= inSampleSize
          rect.right *= inSampleSize
          rect.bottom *= inSampleSize
          val bm = decoder.decodeRegion(rect, options)
          if (save) {
            // A timestamp names the cache file, and path then points at it.
            path = CacheUtils.saveBitmap(context, System.currentTimeMillis().toString(), bm)
            saveImage(this@decodeCropped)
          }
          bm
        }
      }
    }
  } catch (e: Exception) {
    // After logging, this retries with the unscaled crop rectangle and default options. Any second
    // failure returns null.
    error(e.message, e)
    try {
      val cropRect = this.cropRect()
      FileInputStream(File(this.originPath)).use {
        val decoder: BitmapRegionDecoder =
          BitmapRegionDecoder.newInstance(it, true) ?: return null
        val bm = decoder.decodeRegion(cropRect, BitmapFactory.Options())
        if (save) {
          path = CacheUtils.saveBitmap(context, System.currentTimeMillis().toString(), bm)
          saveImage(this)
        }
        return bm
      }
    } catch (ee: Exception) {
      return null
    }
  }
}

private fun saveImage(image: WidgetImage) {
  // Persists on a new thread when called on the main looper, and otherwise on the calling thread.
  if (Looper.getMainLooper() == Looper.myLooper()) {
    thread {
      // Keep the save off the main thread.
      ImageRepository().saveImage(image)
    }
  } else {
    ImageRepository().saveImage(image)
  }
}

fun WidgetImage.loadIntoImageView(imageView: ImageView) {
  if (imageKey != null) {
    imageView.setImageBitmap(PredefinedImageCache.loadAlbumOrImage(imageView.context, imageKey))
  } else {
    // Prefers path, which may point at a saved crop, over originPath.
    ImageLoader.loadUri(imageView, (path ?: originPath).toFileUri())
  }
}

fun WidgetImage.loadOriginIntoImageView(imageView: ImageView) {
  if (imageKey != null) {
    imageView.setImageBitmap(PredefinedImageCache.loadAlbumOrImage(imageView.context, imageKey))
  } else {
    ImageLoader.loadUri(imageView, originPath.toFileUri())
  }
}
