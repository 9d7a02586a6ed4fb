package image

import android.content.Context
import app.entity.PictureElement
import util.blurBitmap
import util.createRoundedBitmap
import util.createShadowBitmap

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
      val blur = blurBitmap(it, context, image.blur, width, height)
      blur?.let {
        val rounded = createRoundedBitmap(it, image.radius, width, height)
        rounded?.let {
          createShadowBitmap(it, context, image.shadow, width, height)?.let {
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
