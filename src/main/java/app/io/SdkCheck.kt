/*
 * Answers platform version questions from Build.VERSION.SDK_INT, and reads this app's version code
 * and name from the package manager.
 */
package app.io

import android.content.Context
import android.os.Build
import androidx.core.content.pm.PackageInfoCompat

/**
 * Platform version checks and the installed app's version.
 */
object SdkCheck {

    fun isAtLeastLollipop(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP

    /**
     * JobScheduler arrived in Lollipop, hence the same check as isAtLeastLollipop.
     */
    fun supportsJobScheduler(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP

    fun isAtLeastN(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N

    /** From N on, file:// uris may not leave the app, so files are shared through a FileProvider. */
    fun isFileProviderRequired(): Boolean = isAtLeastN()

    fun isOreoOrLater(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

    /**
     * PackageInfoCompat combines versionCode and versionCodeMajor into one Long on newer
     * platforms.
     */
    fun getVersionCode(context: Context): Long =
        PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0))

    /**
     * A null versionName becomes an empty string.
     */
    fun getAppVersionName(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
}
