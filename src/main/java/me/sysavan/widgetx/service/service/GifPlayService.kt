/*
 * Runs the shared WidgetDispatcher as the service handler and feeds it system broadcasts about the
 * screen, unlock and battery. onCreate must assign the handler before calling super, because the
 * base onCreate reads it through getHandler. The receiver is registered after that and
 * unregistered on destroy. Broadcasts only reach the handler when it also implements
 * WidgetLifecycle.
 */
package me.sysavan.widgetx.service.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import app.widget.WidgetDispatcher
import app.widget.WidgetHandler
import app.widget.WidgetLifecycle

class GifPlayService : BaseService() {

    private lateinit var handler: WidgetHandler

    override fun getHandler(): WidgetHandler {
        return handler
    }

    override fun onCreate() {
        // apply returns WidgetDispatcher itself, so the handler is the dispatcher object after
        // init binds it to this service.
        handler = WidgetDispatcher.apply {
            init(this@GifPlayService)
        }
        super.onCreate()

        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_SCREEN_OFF)
        filter.addAction(Intent.ACTION_SCREEN_ON)
        filter.addAction(Intent.ACTION_BATTERY_LOW)
        filter.addAction(Intent.ACTION_BATTERY_OKAY)
        filter.addAction(Intent.ACTION_USER_PRESENT)
        registerReceiver(receiver, filter)
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(receiver)
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Copies the lateinit property into a local so the type check and cast below apply to
            // one value.
            val handler = handler
            if (handler is WidgetLifecycle) {
                val lifecycle = handler as WidgetLifecycle
                when (intent?.action) {
                    Intent.ACTION_SCREEN_OFF -> {
                        lifecycle.onStop()
                    }
                    Intent.ACTION_SCREEN_ON -> {
                        lifecycle.onDestroy()
                    }
                    Intent.ACTION_USER_PRESENT -> {
                        lifecycle.onStart()
                    }
                    Intent.ACTION_BATTERY_LOW -> {
                        lifecycle.onPause()
                    }
                    Intent.ACTION_BATTERY_OKAY -> {
                        lifecycle.onResume()
                    }
                }
            }
        }
    }
}
