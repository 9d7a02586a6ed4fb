/*
 * Sets RefreshState.refresh on any broadcast it receives, without checking the intent's action or
 * extras.
 */
package me.sysavan.widgetx.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.model.RefreshState

class WidgetUpdateReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        RefreshState.refresh = true
    }

}
