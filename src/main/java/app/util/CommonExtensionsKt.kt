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

/**
 * 将一个%02X颜色值正整数转换为 0.0~1.0 的范围
 */
val Int?.toAlphaFloat: Float get() = (this ?: 0) / 255f

/**
 * 将一个0.0~1.0的alpha值转换为 0~255 的范围
 */
val Float?.toAlphaByte: Int get() = ((this ?: 0f) * 255).toInt()

/**
 * 为true时返回trueRst，否则（false或null）返回falseRst
 */
inline fun <T> Boolean?.selectIfTrue(trueRst: T, falseRst: T): T = if (this == true) {
    trueRst
} else {
    falseRst
}

inline val Boolean?.booleanToInt: Int
    get() = selectIfTrue(1, 0)

fun String.withPackagePrefix(context: Context): String = "${context.packageName}.$this"

fun String.withPackageName(context: Context): String = "${context.packageName}.$this"

/**
 * 让View变暗并失效
 */
fun View.dimAndDisable() {
    alpha = 0.2f
    isEnabled = false
}

/**
 * 恢复View的样式
 */
fun View.undimAndEnable() {
    alpha = 1.0f
    isEnabled = true
}

fun Int?.isOne(): Boolean = this == 1

val String?.toFileUri: String get() = "file://$this"

val String?.ensureFileScheme: String get() = if (this != null && this.startsWith("file://")) this else "file://$this"

fun Context.showToast(@StringRes resId: Int) {
    Toast.makeText(this, resId, Toast.LENGTH_SHORT).show()
}

fun Context.showToastText(text: String) {
    Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
}

fun <T : ViewDataBinding> ViewGroup.inflateBinding(layoutId: Int): T =
    DataBindingUtil.inflate(LayoutInflater.from(context), layoutId, this, false)

fun <T> List<T>.toArrayList(): ArrayList<T> = if (this is ArrayList<T>) this else ArrayList(this)
