/*
 * Builds view backgrounds from the system wallpaper. blurBehindView crops the wallpaper region
 * behind a view's on-screen rectangle over a dark rounded underlay, blurs it, rounds its corners
 * and sets it as the background. createRoundedBorder gives a stroked rounded rectangle. Failures
 * end in a toast.
 */
package app.util

import android.app.WallpaperManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.View
import app.io.dpToPx
import me.sysavan.widgetx.R

object WallpaperBlurHelper{
    /**
     * 创建圆角边框Drawable
     */
    fun createRoundedBorder(color: Int, radius: Int): Drawable {
        return GradientDrawable().apply {
            cornerRadius = radius.toFloat()
            shape = GradientDrawable.RECTANGLE
            // The 1 dp stroke width is truncated to whole pixels.
            setStroke(1.dpToPx().toInt(), ColorStateList.valueOf(color))
        }
    }

    /**
     * 为指定View添加壁纸模糊背景
     * @param view 目标视图
     * @param cornerRadius 圆角半径
     * @param horizontalPadding 可见区域的水平偏移量
     * @param verticalPadding 可见区域的垂直偏移量
     */
    fun blurBehindView(
        view: View,
        cornerRadius: Float,
        horizontalPadding: Int = 0,
        verticalPadding: Int = 0
    ) {
        val context = view.context
        val location = Rect()
        // These are window coordinates of the visible part. A view that is off screen may yield an
        // empty rect, whose zero size makes createBitmap throw and leads to the toast below.
        view.getGlobalVisibleRect(location)

        // 按指定偏移量平移可见区域
        location.offset(horizontalPadding, verticalPadding)

        try {
            val wallpaperManager = WallpaperManager.getInstance(context)
            val wallpaperDrawable = wallpaperManager.drawable

            // Wallpapers that are not bitmaps leave the background untouched.
            if (wallpaperDrawable is android.graphics.drawable.BitmapDrawable) {
                val originalWallpaper = wallpaperDrawable.bitmap

                val blurredBitmap = Bitmap.createBitmap(
                    location.width(),
                    location.height(),
                    Bitmap.Config.ARGB_8888
                )
                val canvas = Canvas(blurredBitmap)

                val paint = Paint().apply {
                    setColor(Color.BLACK)
                    // An alpha of 150 out of 255 gives a black underlay of roughly 59%.
                    alpha = 150
                }

                // 圆角矩形覆盖整个位图
                val rect = blurredBitmap.bitmapRect()
                canvas.drawRoundRect(
                    RectF(rect),
                    cornerRadius,
                    cornerRadius,
                    paint
                )

                paint.alpha = 255
                // 裁剪时使用偏移后的location
                canvas.drawBitmap(originalWallpaper, location, rect, paint)

                // 模糊后的圆角调整
                val finalBitmap =
                    blurredBitmap.blurBitmap(context, 75, location.width().toFloat(), location.height().toFloat())
                        .roundCorners(cornerRadius)
                view.background = BitmapDrawable(view.resources, finalBitmap)
            }
        } catch (e: Exception) {
            // Any failure, including one from the wallpaper service, shows a generic error and
            // keeps the old background.
            val context = view.context
            context.showToast(R.string.unknown_error)
        }
    }
}
