/*
 * Passes received broadcasts to a callback and builds the IntentFilter the receiver should be
 * registered with. The filter joins four system actions with two app-defined actions that go
 * through withPackagePrefix, so only broadcasts using the prefixed names reach the callback. A
 * null intent is dropped, and the context is never used.
 */
package me.sysavan.widgetx.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import app.util.withPackagePrefix

class VariableReceiver(val callback: (intent: Intent) -> Unit): BroadcastReceiver()  {

    companion object {

        /**
         * Written out as a string because the SDK does not expose this action as a public
         * constant.
         */
        const val volumeChangedAction = "android.media.VOLUME_CHANGED_ACTION"

        fun getSystemActions() = listOf(
            Intent.ACTION_TIME_TICK,
            Intent.ACTION_BATTERY_CHANGED,
            Intent.ACTION_DATE_CHANGED,
            volumeChangedAction
        )

        fun getCustomActions() = listOf(
            "MUSIC_CHANGED",
            "weather_changed"
        )

        fun createIntentFilter(context: Context): IntentFilter {
            val intentFilter = IntentFilter()
            getSystemActions().forEach {
                intentFilter.addAction(it)
            }
            getCustomActions().forEach {
                intentFilter.addAction(it.withPackagePrefix(context))
            }
            return intentFilter
        }

    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if(intent != null) {
            callback(intent)
        }
    }

}
