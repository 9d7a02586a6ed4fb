/*
 * Bitmap helpers that shape, blur, shadow, rotate and cache images. Shaping draws a mask (a
 * circle, a rounded rectangle, or rectangles plus a circle) into a new ARGB_8888 bitmap, then
 * draws the source over it with SRC_IN, so only pixels under the mask survive. toCircle,
 * roundCorners, the corner helpers and rotate recycle their receiver, so callers must keep only
 * the result. blurBitmap, createRoundedBitmap and createShadowBitmap leave the receiver intact.
 * createShadowBitmap chains createMask into blurBitmap, and applyImageShape chains the shape
 * helpers with rotate.
 */
package app.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur
import android.util.LruCache
import app.entity.WidgetImage
import kotlin.math.min
import pl.droidsonroids.gif.GifDrawable

/**
 * Returns a new bitmap of width + 2 * padding by height + 2 * padding, with the source stretched
 * inside the padding so the blur can spread into it. Example: width 400, height 200, padding 40
 * and radius 30 give scale 2, a 240 by 140 working bitmap blurred at radius 15, then stretched to
 * 480 by 280.
 */
@Suppress("DEPRECATION")
fun Bitmap.blurBitmap(
    context: Context,
    radius: Int?,
    width: Float,
    height: Float,
    padding: Int = 0
): Bitmap {
    // A null, zero or negative radius returns the receiver itself.
    val radius = radius?.takeIf { it > 0 } ?: return this
    var realRadius = radius
    var scale = 1
    // ScriptIntrinsicBlur takes at most 25, so halve the radius and shrink the bitmap instead
    while (realRadius > 25f) {
        // Example: radius 60 becomes 30, then 15, with scale 4, so a 400 px wide source is blurred
        // at 100 px plus a quarter of the padding.
        realRadius /= 2
        scale *= 2
    }
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    // padding / scale is integer division, so a padding smaller than scale adds no margin to the
    // working bitmap.
    val scaledWidth = (width / scale).toInt() + padding / scale * 2
    val scaledHeight = (height / scale).toInt() + padding / scale * 2
    val inBitmap = Bitmap.createBitmap(
        scaledWidth,
        scaledHeight,
        Bitmap.Config.ARGB_8888
    )
    val canvas = Canvas(inBitmap)
    // The transparent border left by the inset is where the blur bleeds outward.
    canvas.drawBitmap(this, null, inBitmap.bitmapBounds().apply { inset(padding / scale, padding / scale) }, paint)
    val rs = RenderScript.create(context)
    val theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs))
    val tmpIn = Allocation.createFromBitmap(rs, inBitmap)
    val tmpOut = Allocation.createTyped(rs, tmpIn.type)
    theIntrinsic.setRadius(realRadius.toFloat())
    theIntrinsic.setInput(tmpIn)
    theIntrinsic.forEach(tmpOut)
    tmpOut.copyTo(inBitmap)
    rs.destroy()
    val outBitmap =
        Bitmap.createBitmap(width.toInt() + padding * 2, height.toInt() + padding * 2, Bitmap.Config.ARGB_8888)
    val outCanvas = Canvas(outBitmap)
    // Stretching the blurred working bitmap back up restores the requested size after the
    // downscale.
    outCanvas.drawBitmap(inBitmap, inBitmap.bitmapBounds(), outBitmap.bitmapBounds(), paint)
    inBitmap.recycle()
    return outBitmap
}

/**
 * Null gives 0; otherwise the radius is a percentage of the shorter side, so radius 30 on a 300 by
 * 200 bitmap gives 15.
 */
fun Bitmap?.toPercent(radius: Int): Int {
    return if (this == null) 0 else this.minSide().toPercent(radius)
}

@JvmName("toPercentOf")
fun toPercent(bitmap: Bitmap?, radius: Int): Int = bitmap.toPercent(radius)

/** radius as a truncated percentage of this side length. */
fun Int.toPercent(radius: Int): Int = (radius.toFloat() / this * 100).toInt()

// 把bmp变为圆形
fun Bitmap.toCircle(radius: Float): Bitmap {
    val width = width
    val height = height
    val output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(output)
    val paint = Paint()
    paint.isAntiAlias = true
    // The circle is centred on the integer half of each side with the radius as given, so a radius
    // above half the shorter side is clipped by the edges.
    canvas.drawCircle((width / 2).toFloat(), (height / 2).toFloat(), radius, paint)
    paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
    canvas.drawBitmap(this, 0f, 0f, paint)
    // The receiver is recycled after copying and must not be drawn again.
    recycle()
    return output
}

fun Bitmap.roundCorners(radius: Float): Bitmap {
    val output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(output)
    val paint = Paint()
    paint.isAntiAlias = true
    val rectF = RectF(0f, 0f, width.toFloat(), height.toFloat())
    canvas.drawRoundRect(rectF, radius, radius, paint)
    paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
    canvas.drawBitmap(this, 0f, 0f, paint)
    recycle()
    return output
}

fun Bitmap.roundBottomLeft(radius: Float): Bitmap {
    val left = 0f
    val top = 0f
    val right = width.toFloat()
    val bottom = height.toFloat()
    val output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(output)
    val paint = Paint()
    paint.isAntiAlias = true
    // The two rectangles cover all but a radius by radius square in the bottom-left, and the
    // circle centred radius in from both edges fills that square's inner quarter, rounding only
    // that corner.
    canvas.drawRect(radius, top, right, bottom, paint)
    canvas.drawRect(left, top, radius, bottom - radius, paint)
    canvas.drawCircle(radius, bottom - radius, radius, paint)

    paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
    canvas.drawBitmap(this, 0f, 0f, paint)
    recycle()
    return output
}

fun Bitmap.roundTopLeft(radius: Float): Bitmap {
    val left = 0f
    val top = 0f
    val right = width.toFloat()
    val bottom = height.toFloat()
    val output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(output)
    val paint = Paint()
    paint.isAntiAlias = true
    // Here the left strip starts radius below the top and the circle sits at (radius, radius),
    // rounding only the top-left corner.
    canvas.drawRect(radius, top, right, bottom, paint)
    canvas.drawRect(left, radius, radius, bottom, paint)
    canvas.drawCircle(radius, radius, radius, paint)

    paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
    canvas.drawBitmap(this, 0f, 0f, paint)
    recycle()
    return output
}

fun Bitmap.roundBottomRight(radius: Float): Bitmap {
    val left = 0f
    val top = 0f
    val right = width.toFloat()
    val bottom = height.toFloat()
    val output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(output)
    val paint = Paint()
    paint.isAntiAlias = true
    // The main block stops radius short of the right edge and the right strip stops radius above
    // the bottom, leaving the circle to round the bottom-right corner.
    canvas.drawRect(left, top, right - radius, bottom, paint)
    canvas.drawRect(right - radius, top, right, bottom - radius, paint)
    canvas.drawCircle(right - radius, bottom - radius, radius, paint)

    paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
    canvas.drawBitmap(this, 0f, 0f, paint)
    recycle()
    return output
}

fun Bitmap.roundTopRight(radius: Float): Bitmap {
    val left = 0f
    val top = 0f
    val right = width.toFloat()
    val bottom = height.toFloat()
    val output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(output)
    val paint = Paint()
    paint.isAntiAlias = true
    // The right strip starts radius below the top, so the circle at (right - radius, radius)
    // rounds the top-right corner.
    canvas.drawRect(left, top, right - radius, bottom, paint)
    canvas.drawRect(right - radius, radius, right, bottom, paint)
    canvas.drawCircle(right - radius, radius, radius, paint)

    paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
    canvas.drawBitmap(this, 0f, 0f, paint)
    recycle()
    return output
}

fun Bitmap.bitmapBounds(): Rect {
    return Rect(0, 0, width, height)
}

fun Bitmap.bitmapRect(): Rect {
    return Rect(0, 0, width, height)
}

fun Bitmap.minSide(): Int {
    return min(width, height)
}

val Bitmap.minSide: Int get() = minSide()

@JvmName("cacheGifFramesOf")
fun cacheGifFrames(gif: GifDrawable, cache: LruCache<Int, Bitmap>, radius: Float = 0f): Boolean = gif.cacheGifFrames(cache, radius)

/**
 * Decodes frames from index 0 upward, optionally rounded, caching each under its index. The
 * running total is summed in KiB and compared with maxSize(), so the limit is read as kilobytes.
 * Exceeding it empties the cache and returns false; true means every frame fit.
 */
fun GifDrawable.cacheGifFrames(cache: LruCache<Int, Bitmap>, radius: Float = 0f): Boolean {
    try {
        val frameCount: Int = this.numberOfFrames
        val canStart = if (frameCount >= 0) {
            var index = 0
            var totalSize = 0
            do {
                val i = index++
                val bitmap = if (radius > 0f) {
                    this.seekToFrameAndGet(i).roundCorners(radius).apply {
                        totalSize += allocationByteCount / 1024
                    }
                } else {
                    this.seekToFrameAndGet(i).apply {
                        totalSize += allocationByteCount / 1024
                    }
                }
                cache.put(i, bitmap)
                if (totalSize > cache.maxSize()) {
                    cache.evictAll()
                    return false
                }
            } while (index < frameCount)
            true
        } else {
            true
        }
        return canStart
    } catch (e: Error) {
        // An Error such as OutOfMemoryError is logged, the partial cache cleared and a collection
        // requested before returning false.
        error(this, e.message, e)
        cache.evictAll()
        System.gc()
        return false
    }
}

/**
 * The circle flag wins over a corner radius, and rotation runs after shaping. Each step recycles
 * its input, so the receiver is returned only when no step runs.
 */
fun Bitmap.applyImageShape(
    image: WidgetImage,
): Bitmap {
    var res = this
    val minSide = this.minSide()
    val radius = image.getRadius(minSide)

    if (image.isCircle.isOne()) {
        res = res.toCircle(radius)
    } else if (radius > 0) res = res.roundCorners(radius)
    if (image.rotation > 0) {
        res = res.rotate(image.rotation)
    }
    return res
}

@JvmName("applyImageShapeOf")
fun applyImageShape(bitmap: Bitmap, image: WidgetImage): Bitmap = bitmap.applyImageShape(image)

fun Bitmap.createRoundedBitmap(radius: Int, width: Float, height: Float): Bitmap = createRoundedBitmap(radius.toFloat(), width, height)

fun Bitmap.createRoundedBitmap(radius: Float, width: Float, height: Float): Bitmap {
    // !(radius > 0) also turns away NaN, which a radius <= 0 test would let through; unlike
    // roundCorners, the receiver is not recycled.
    if (!(radius > 0)) return this

    val output = Bitmap.createBitmap(width.toInt(), height.toInt(), Bitmap.Config.ARGB_8888)
    val canvas = Canvas(output)
    val paint = Paint()
    paint.isAntiAlias = true
    val rectF = RectF(0f, 0f, width, height)
    canvas.drawRoundRect(rectF, radius, radius, paint)

    paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
    canvas.drawBitmap(this, null, rectF, paint)

    return output
}

fun Bitmap.rotate(rotation: Int): Bitmap {
    val w = this.width
    val h = this.height
    val matrix = Matrix()
    matrix.setRotate(rotation.toFloat())
    // createBitmap sizes the result to the rotated bounds, so 90 degrees swaps width and height.
    val newB = Bitmap.createBitmap(this, 0, 0, w, h, matrix, true)
    this.recycle()
    return newB
}

/**
 * Example with radius 10 and width 100: the output is 150 wide, the shadow fills x 10 to 140, and
 * the image lands at x 25 to 125, back at 100 wide.
 */
fun Bitmap.createShadowBitmap(
    context: Context,
    radius: Int?,
    width: Float,
    height: Float
): Bitmap {
    val radius = radius?.takeIf { it > 0 } ?: return this
    val output =
        Bitmap.createBitmap(
            (radius * 5 + width).toInt(),
            (radius * 5 + height).toInt(),
            Bitmap.Config.ARGB_8888
        )

    val canvas = Canvas(output)

    val blur = createMask(this@createShadowBitmap)
        .blurBitmap(context, radius, width, height, radius)

    val paint = Paint()
    paint.isAntiAlias = true
    paint.style = Paint.Style.FILL
    val outShadowRect = output.bitmapBounds()
        .apply {
            inset(radius, radius)
        }
    canvas.drawBitmap(
        blur,
        null,
        outShadowRect,
        paint
    )
    // apply mutates outShadowRect itself, so this must come after the shadow draw.
    val bounds = outShadowRect.apply {
        inset(radius, radius)
        // Integer radius / 2 leaves the image one pixel wider than width when the radius is odd.
        inset(
            radius / 2,
            radius / 2
        )
    }
    canvas.drawBitmap(this, null, bounds, paint)
    return output
}

// 获取原图的遮罩图（把原图取得alpha通道作为遮罩图）
private fun createMask(src: Bitmap): Bitmap {
    val paint = Paint()
    val bitmap = Bitmap.createBitmap(src.width, src.height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    // SRC_IN with a solid color paints every pixel dark gray while keeping the source alpha.
    paint.colorFilter = PorterDuffColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_IN)
    canvas.drawBitmap(src, null, src.bitmapBounds(), paint)
    return bitmap
}
