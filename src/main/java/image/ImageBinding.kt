/*
 * Fills an element background's bitmap from its image, either scaled and decoded or cropped
 * without saving.
 */
package image

import android.content.Context
import app.entity.ElementBackground

fun ElementBackground.bindImage(context: Context, save: Boolean = false) {
  image?.let {
    this.bitmap = it.loadBitmap(context, -1f, -1f, save)
  }
}

fun ElementBackground.bindImageNoSave(context: Context) {
  image?.let {
    bitmap = it.decodeCropped(context)
  }
}
