/*
 * Fires a single 20 ms vibration through the system Vibrator. On Android O and later it uses a
 * one-shot VibrationEffect at default amplitude; on older versions it uses the deprecated duration
 * overload.
 */
package app.util

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator

/**
 * A short vibration as touch feedback. Needs the VIBRATE permission.
 */
object FeedbackHelper {

    fun perform(context: Context) {
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(20L, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            @Suppress("DEPRECATION")
            vibrator.vibrate(20L)
        }
    }
}
