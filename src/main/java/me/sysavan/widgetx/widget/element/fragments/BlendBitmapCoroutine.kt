/*
 * Runs a suspend pipeline that blurs the element's bitmap, rounds its corners, then adds the
 * shadow, each step sized to the given width and height.
 */
package me.sysavan.widgetx.widget.element.fragments

import android.content.Context
import android.graphics.Bitmap

import app.util.blurBitmap
import app.util.createRoundedBitmap
import app.util.createShadowBitmap

import app.entity.WidgetImage as ImageConfig

suspend fun blendBitmap(
    fragment: PictureElementOptionFragment,
    it: ImageConfig,
    context: Context,
    width: Float,
    height: Float,
    shadowColor: Int?
): Bitmap? {
    // With no bitmap on the element nothing is processed and null is returned.
    val rawBitmap = fragment.element.bitmap ?: return null
    val blurredBitmap = rawBitmap.blurBitmap(context, it.blur, width, height)
    val roundedBitmap = blurredBitmap.createRoundedBitmap(it.radius, width, height)
    return roundedBitmap.createShadowBitmap(context, shadowColor, width, height)
}
