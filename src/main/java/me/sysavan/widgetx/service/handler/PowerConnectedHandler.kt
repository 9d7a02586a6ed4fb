/*
 * Refreshes GIF widgets that are tied to charger events. A receiver registered in onCreate hears
 * power connect and disconnect broadcasts and, at most once a minute, starts one GifWidgetUpdater
 * thread for each matching widget record. Events arrive only after onCreate has run. Records of
 * type 3 belong to connection and type 4 to disconnection.
 */
package me.sysavan.widgetx.service.handler

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BaseBundle
import async.SimpleAsync
import app.widget3.WidgetRecordRepository
import app.entity.GifWidgetEntity
import app.widget.gif.GifWidgetUpdater
import app.util.Logger
import app.widget.WidgetHandler

class PowerConnectedHandler(val context: Context) : WidgetHandler {
    /**
     * Time of the last event that found widgets; any event within 60 seconds of it is dropped.
     */
    private var lastTriggerTime = 0L

    class PowerBroadcastReceiver(val handler: PowerConnectedHandler) : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent ?: return

            handler.handlePowerEvent(intent)
        }
    }

    private val receiver = PowerBroadcastReceiver(this)

    /**
     * 收到充电事件，以查询数据库方式执行更新操作
     */
    private fun handlePowerEvent(intent: Intent) {
        val currentTimeMillis = System.currentTimeMillis()
        // With the last trigger at 100000 ms and an event at 145000 ms, the gap is 45000, which is
        // below 60000, so the event is ignored.
        if (currentTimeMillis - lastTriggerTime < 60 * 1000) {
            return
        }

        val action = intent.action
        // The database lookup is handed to SimpleAsync; an action other than the two power actions
        // yields an empty list and changes nothing.
        val supplier = {
            val repository = WidgetRecordRepository()
            val widgets = when (action) {
                Intent.ACTION_POWER_CONNECTED -> {
                    repository.listRecordsByTypes(mutableListOf(3))
                }
                Intent.ACTION_POWER_DISCONNECTED -> {
                    repository.listRecordsByTypes(mutableListOf(4))
                }
                else -> {
                    mutableListOf()
                }
            }

            val applicationContext = context.applicationContext

            if (widgets.isNotEmpty()) {
                // The throttle starts only when widgets were found, so an event with no matching
                // widgets leaves the next event free to run.
                lastTriggerTime = currentTimeMillis
            }

            for (widget in widgets) {
                // Each widget gets its own thread, so the updates run side by side and nothing
                // here waits for them.
                Thread(GifWidgetUpdater(applicationContext, widget)).start()
            }
        }

        SimpleAsync(context, supplier).start()
    }

    override fun onAttach(context: Context) {
        context.unregisterReceiver(receiver)
    }

    override fun handleAction(bundle: BaseBundle, onSuccess: () -> Unit) {
        // Only action 0 is handled: onSuccess runs only when no type 3 or 4 widgets exist, and
        // lookup errors are logged.
        val action = bundle.getInt("extra_action")
        if (action == 0) {
            SimpleAsync(context, PowerWidgetsSupplier)
                    .postResultSafely { widgets ->
                        if (widgets.isEmpty()) {
                            onSuccess.invoke()
                        }
                    }
                    .setErrorHandler { Logger.error(javaClass, it.message, it) }
        }
    }

    override fun onCreate() {
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_POWER_CONNECTED)
            addAction(Intent.ACTION_POWER_DISCONNECTED)
        }
        context.registerReceiver(receiver, filter)
    }

    object PowerWidgetsSupplier : (() -> List<GifWidgetEntity>) {
        // 充电接入 (3) 与断开 (4) 两类组件
        override fun invoke(): List<GifWidgetEntity> {
            val dao = WidgetRecordRepository()
            return dao.listRecordsByTypes(mutableListOf(3, 4))
        }
    }
}
