/*
 * Small Kotlin extensions for paths, colours, booleans, views, toasts and lists. Most have a
 * top-level twin with a @JvmName, so Java code can call them as plain static functions without
 * signature clashes.
 */
package app.util

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import java.io.File
import java.util.Locale

fun String?.toFile(): File? = if (this == null) null else File(this)

/**
 * A null receiver yields an empty string, not a path.
 */
fun String?.absolutePath(): String = toFile()?.absolutePath ?: ""

/** A "file://" scheme is dropped so the rest reads as a plain path. */
fun String.tryToFilePath(): String = removePrefix("file://")

// 将颜色转为 前缀+AARRGGBB 形式的string并返回，A会被表达
// 如0x12AABBCC 返回 前缀12AABBCC
fun Int.argbToHex(prefix: String = ""): String =
        String.format(
            Locale.getDefault(),
            prefix + "%02X%02X%02X%02X",
            Color.alpha(this),
            Color.red(this),
            Color.green(this),
            Color.blue(this)
        )

/** The colour label shown beside a colour picker, e.g. #FF112233. */
object ColorFormatter {
    // 0xFF112233 formats as "#FF112233", and the alpha byte is always included.
    fun formatColor(color: Int): String = color.argbToHex("#")
}

/**
 * 将一个%02X颜色值正整数转换为 0.0~1.0 的范围
 */
fun Int?.toAlphaFloat(): Float = (this ?: 0) / 255f

/**
 * 将一个0.0~1.0的alpha值转换为 0~255 的范围
 */
fun Float?.toAlphaByte(): Int = ((this ?: 0f) * 255).toInt()

/**
 * 为true时返回onTrue，否则（false或null）返回onFalse
 */
inline fun <T> Boolean?.selectIfTrue(onTrue: T, onFalse: T): T = if (this == true) {
    onTrue
} else {
    onFalse
}

/**
 * The extension above compiles to the same static signature (Boolean, Object, Object), so this
 * twin needs its own JVM name.
 */
@JvmName("selectIfTrueOf")
inline fun <T> selectIfTrue(condition: Boolean?, onTrue: T, onFalse: T): T = condition.selectIfTrue(onTrue, onFalse)

/**
 * Only true maps to 1; false and null both map to 0.
 */
inline val Boolean?.booleanToInt: Int
    get() = selectIfTrue(1, 0)

fun Boolean?.booleanToInt(): Int = booleanToInt

@JvmName("booleanToIntOf")
fun booleanToInt(value: Boolean?): Int = value.booleanToInt

fun String.withPackagePrefix(context: Context): String = "${context.packageName}.$this"

@JvmName("withPackagePrefixOf")
fun withPackagePrefix(name: String, context: Context): String = name.withPackagePrefix(context)

fun qualifyWithPackage(name: String, context: Context): String = name.withPackagePrefix(context)

fun String.withPackageName(context: Context): String = "${context.packageName}.$this"

/**
 * 让View变暗并失效
 */
fun View.dimAndDisable() {
    // At 0.2 alpha the view stays visible but faded, while isEnabled false stops it from taking
    // input.
    alpha = 0.2f
    isEnabled = false
}

@JvmName("dimAndDisableOf")
fun dimAndDisable(view: View) = view.dimAndDisable()

/**
 * 恢复View的样式
 */
fun View.undimAndEnable() {
    alpha = 1.0f
    isEnabled = true
}

@JvmName("undimAndEnableOf")
fun undimAndEnable(view: View) = view.undimAndEnable()

/** dp in the view's pixels, unrounded (for elevations and the like). */
fun dpToPx(view: View, dp: Int): Float = dp * view.resources.displayMetrics.density

fun Int?.isOne(): Boolean = this == 1

/**
 * The renamed getter avoids a clash with the isOne() extension function, which compiles to the
 * same static signature.
 */
@get:JvmName("isOneValue")
val Int?.isOne: Boolean get() = isOne()

@JvmName("isOneOf")
fun isOne(value: Int?): Boolean = value.isOne()

fun String?.toFileUri(): String = "file://$this"

@JvmName("toFileUriOf")
fun toFileUri(path: String?): String = path.toFileUri()

fun String?.ensureFileScheme(): String = if (this != null && this.startsWith("file://")) this else "file://$this"

@JvmName("ensureFileSchemeOf")
fun ensureFileScheme(path: String?): String = path.ensureFileScheme()

fun Context.showToast(@StringRes resId: Int) {
    Toast.makeText(this, resId, Toast.LENGTH_SHORT).show()
}

/**
 * With a null context nothing is shown and the call returns null.
 */
@JvmName("showToastOf")
fun showToast(context: Context?, @StringRes resId: Int) = context?.showToast(resId)

/**
 * This differs from the Int overload by parameter type, so no JVM rename is needed.
 */
fun showToast(context: Context?, text: String) = context?.showToastText(text)

fun Context.showToastText(text: String) {
    Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
}

@JvmName("showToastTextOf")
fun showToastText(context: Context?, text: String) = context?.showToastText(text)

/**
 * attachToParent is false, so the parent only supplies layout params and the caller must add the
 * root view itself.
 */
fun <T : ViewDataBinding> ViewGroup.inflateBinding(layoutId: Int): T =
    DataBindingUtil.inflate(LayoutInflater.from(context), layoutId, this, false)

/**
 * An existing ArrayList is returned as is, so changes to the result also change the original list.
 */
fun <T> List<T>.toArrayList(): ArrayList<T> = if (this is ArrayList<T>) this else ArrayList(this)
