/*
 * Turns an installed package's name into its launcher icon or display label through
 * PackageManager; both functions look the package up the same way and fail with an exception when
 * it cannot be found.
 */
package app.util

import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas

object AppInfo {

    fun loadIcon(pkg: String, packageManager: PackageManager): Bitmap {
        val applicationInfo = packageManager
            .getPackageInfo(pkg, PackageManager.GET_META_DATA)
            .applicationInfo!!
        val drawable = applicationInfo.loadIcon(packageManager)
        // The bitmap takes the drawable's intrinsic size and setBounds covers that same area, so
        // the icon is drawn once at full size.
        val bitmap = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, bitmap.width, bitmap.height)
        drawable.draw(canvas)
        return bitmap
    }

    fun loadLabel(pkg: String, packageManager: PackageManager): String {
        val applicationInfo = packageManager
            .getPackageInfo(pkg, PackageManager.GET_META_DATA)
            .applicationInfo!!
        val name = applicationInfo.loadLabel(packageManager)
        return name.toString()
    }

}
