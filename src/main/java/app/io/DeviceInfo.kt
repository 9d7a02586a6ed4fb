/*
 * Reads the app version through SdkCheck and the device brand, model and OS release from Build,
 * and sorts colors into dark or light.
 */
package app.io

import android.content.Context
import android.graphics.Color
import android.os.Build

@Suppress("unused")
object DeviceInfo {
    fun getVersionCode(context: Context): Long {
        return SdkCheck.getVersionCode(context)
    }

    fun getAppVersionName(context: Context): String {
        return SdkCheck.getAppVersionName(context)
    }

    fun getBrand(): String? {
        return Build.BRAND
    }

    fun getModel(): String? {
        return Build.MODEL
    }

    /**
     * A null field is appended as the text null.
     */
    fun getDeviceDescription(): String {
        return buildString {
            append(getBrand())
            append(' ')
            append(getModel())
            append(' ')
            append(getOsVersion())
        }
    }

    fun getOsVersion(): String? {
        return Build.VERSION.RELEASE
    }

    /**
     * Luma uses the 0.299/0.587/0.114 weights and is truncated, and a color counts as dark at 192
     * or less: pure red gives 76, which is dark, and white gives 255, which is not.
     */
    fun isDarkColor(colorInt: Int): Boolean {
        val r = Color.red(colorInt)
        val g = Color.green(colorInt)
        val b = Color.blue(colorInt)
        var l = (0.299 * r + 0.587 * g + 0.114 * b).toInt();
        return l <= 64 * 3
    }
}
