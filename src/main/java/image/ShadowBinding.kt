package image

import android.content.Context
import android.graphics.Bitmap
import app.entity.PictureElement
import app.entity.WidgetImage
import app.util.blurBitmap
import app.util.createRoundedBitmap
import app.util.createShadowBitmap

fun PictureElement.bindImage(context: Context, save: Boolean = false) {
  image?.let {
    this.bitmap = it.loadBitmap(context, width, height, save)
  }
}

fun PictureElement.bindBlurAndShadow(context: Context) {
  image?.let { image ->
    val cropped = image.decodeCropped(context)
    bitmap = cropped
    // The cache is only kept when blur or shadow is actually applied.
    this.blurCache = cropped?.let {
      val blur = it.blurBitmap(context, image.blur, width, height)
      blur?.let {
        val rounded = it.createRoundedBitmap(image.radius, width, height)
        rounded?.let {
          it.createShadowBitmap(context, image.shadow, width, height).let {
            if (((image.blur ?: 0) > 0) || ((image.shadow ?: 0) > 0)) it else null
          }
        }
      }
    }
    this.usefulShadow = image.shadow ?: 0
    // Shadow is taken relative to element width: a shadow of 10 on a width of 200 gives 0.05. A
    // width of 0 gives a non-finite ratio.
    this.shadowRatio = usefulShadow / width
  }
}

/**
 * The cropped picture blurred, rounded and given the shadow, as the picture element draws it;
 * null when the picture cannot be decoded.
 */
fun WidgetImage.blend(context: Context, width: Float, height: Float, shadow: Int?): Bitmap? {
  val cropped = decodeCropped(context) ?: return null
  return cropped.blurBitmap(context, blur, width, height)
    .createRoundedBitmap(radius, width, height)
    .createShadowBitmap(context, shadow, width, height)
}
