/*
 * Wraps PendingIntent.getActivity so the caller's flags gain FLAG_MUTABLE on newer Android
 * versions.
 */
package app.util

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

object PendingIntentHelper {
    // Начиная с Android 12 (API 31) к флагам добавляется FLAG_MUTABLE
    fun getActivityCompat(context: Context, requestCode: Int, intent: Intent, flags: Int): PendingIntent {
        return PendingIntent.getActivity(
                context,
                requestCode,
                intent,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // API 31 and later require an explicit mutability flag. There,
                    // FLAG_UPDATE_CURRENT becomes FLAG_UPDATE_CURRENT or FLAG_MUTABLE; below that
                    // level it stays unchanged.
                    flags or PendingIntent.FLAG_MUTABLE
                } else flags
        )
    }
}
