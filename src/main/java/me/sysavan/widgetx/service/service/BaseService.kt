/*
 * Runs every widget service through the WidgetHandler a subclass supplies, forwarding creation and
 * start intents to it. Binding is refused by throwing.
 */
package me.sysavan.widgetx.service.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import app.widget.WidgetHandler

abstract class BaseService : Service() {

    abstract fun getHandler(): WidgetHandler

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Intents without extras, including a null intent on restart, never reach the handler;
        // handled actions get a callback that stops this service.
        intent?.extras?.let {
            val stopCallback = StopSelfCallback()
            getHandler().handleAction(it,stopCallback)
        }
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onCreate() {
        super.onCreate()
        getHandler().onCreate()
    }

    override fun onBind(intent: Intent?): IBinder? {
        throw UnsupportedOperationException()
    }

    override fun onDestroy() {
        super.onDestroy()
        getHandler().onAttach(this)
    }

    inner class StopSelfCallback : () -> Unit {
        override fun invoke() {
            stopSelf()
        }
    }
}
