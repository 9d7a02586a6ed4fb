/*
 * Converts between dp and pixels and reads screen metrics from a context's resources. The
 * top-level functions at the end forward to the object, so callers can use either an extension or
 * a plain form. dpToPxFloat and the helpers built on it read the system density rather than the
 * density of a given context's resources.
 */
package app.io

import android.content.Context
import android.content.res.Resources
import android.util.TypedValue
import android.view.View

/**
 * dp and px conversions and screen metrics. Conversions to whole pixels round to the nearest one.
 */
object DensityUtils {

    /** Uses the system density, so it needs no context. */
    fun dpToPxFloat(dp: Float): Float = dp * Resources.getSystem().displayMetrics.density

    /**
     * Adding 0.5 before truncation rounds positive values to the nearest pixel. For example, 10 dp
     * at density 2.625 gives 26.25 + 0.5 = 26.75, which becomes 26 px.
     */
    fun dpToPx(dp: Float, resources: Resources): Int = (dp * resources.displayMetrics.density + 0.5f).toInt()

    fun dpToPx(dp: Int, resources: Resources): Int = dpToPx(dp.toFloat(), resources)

    fun dpToPx(context: Context, dp: Float): Int = dpToPx(dp, context.resources)

    fun toPx(dp: Int, resources: Resources): Int = dpToPx(dp, resources)

    fun dp(dp: Int): Int = dpToPx(dp, Resources.getSystem())

    /**
     * There is no rounding here: 27 px at density 2.625 gives about 10.29 dp.
     */
    fun pxToDp(context: Context, px: Int): Float = px / context.resources.displayMetrics.density

    /** A distance in the view's pixels, in dp. */
    fun scaleFromView(view: View, px: Float): Float = px / view.resources.displayMetrics.density

    fun screenWidth(context: Context): Int = context.resources.displayMetrics.widthPixels

    fun screenHeight(context: Context): Int = context.resources.displayMetrics.heightPixels

    /** 0 when the platform names no status bar height. */
    fun statusBarHeight(context: Context): Int {
        // Looks up the framework dimen by name at run time, since it has no public resource id.
        val id = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
    }

    fun getThemeColor(context: Context, attr: Int): Int {
        val value = TypedValue()
        context.theme.resolveAttribute(attr, value, true)
        return value.data
    }
}

/**
 * Unlike dp(), this keeps the fraction: 3.dp at density 2.625 is 7.875f.
 */
val Int.dp: Float get() = DensityUtils.dpToPxFloat(toFloat())

fun dp(value: Int): Int = DensityUtils.dp(value)

fun Int.dpToPx(): Float = DensityUtils.dpToPxFloat(toFloat())

fun dpToPx(context: Context, dp: Int): Int = DensityUtils.dpToPx(dp, context.resources)

fun dpToPx(view: View, dp: Int): Int = DensityUtils.dpToPx(dp, view.resources)

fun dpToPx(dp: Int, resources: Resources): Int = DensityUtils.dpToPx(dp, resources)

@JvmName("viewDpToPx")
fun View.dpToPx(dp: Int): Int = DensityUtils.dpToPx(dp, resources)

/** A width in pixels, in whole dp: the largest dp value that fits. */
fun View.maxSize(px: Int): Int = (px / resources.displayMetrics.density).toInt()
