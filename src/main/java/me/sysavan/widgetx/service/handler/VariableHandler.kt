/*
 * Keeps, for each broadcast action, the set of widget ids that show a variable updated by that
 * action, and redraws those widgets when the action arrives. handleAction edits this map: action 1
 * adds a widget under the update actions of each listed variable symbol, and action 0 removes it
 * everywhere. onCreate registers the inner receiver with VariableReceiver's filter, and every
 * broadcast reaches updateWidgets through that receiver. onStart schedules weather updates.
 */
package me.sysavan.widgetx.service.handler

import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.BaseBundle
import android.os.BatteryManager
import app.widget.config.WidgetInfoItems
import me.sysavan.widgetx.receiver.VariableReceiver
import me.sysavan.widgetx.widget.element.ElementWidget
import app.prefs.putInt2
import app.util.WeatherUpdateScheduler
import app.widget.WidgetHandler
import app.widget.WidgetLifecycle

class VariableHandler(
    val context: Context
) : WidgetHandler, WidgetLifecycle {

    /**
     * Passes every broadcast it receives to the owning handler.
     */
    class VariableBroadcastReceiver(
        val handler: VariableHandler,
    ) : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {
            handler.updateWidgets(intent)
        }

    }

    private val receiver = VariableBroadcastReceiver(this)

    // 获取关注某个变量的小部件ID
    private val widgetIdsByAction = HashMap<String, HashSet<Int>>()

    override fun handleAction(bundle: BaseBundle, onSuccess: () -> Unit) {
        val widgetId = bundle.getInt("extra_widget_id")
        when (bundle.getInt("extra_action")) {
            0 -> {
                // 尝试清除原来关注的变量列表数据
                HashMap(widgetIdsByAction).forEach {
                    it.value.remove(widgetId)
                    if (it.value.isEmpty()) {
                        widgetIdsByAction.remove(it.key)
                    }
                }

                // 如果没有需要再继续监听的变量
                if (widgetIdsByAction.isEmpty()) {
                    // onSuccess runs only when no widget watches any action anymore.
                    onSuccess()
                }
            }

            1 -> {
                // 记录小部件关注的变量
                val variables = bundle.getString("extra_variables")
                // Action 1 only adds entries. Symbols unknown to WidgetInfoItems are skipped,
                // repeated ids collapse in the sets, and entries from an earlier call stay until
                // an action 0 arrives for this widget.
                variables?.split(",")?.forEach {
                    val variableModel =
                        WidgetInfoItems.getInstance(context).itemsBySymbol[it]
                            ?: return@forEach
                    variableModel.updateAction.forEach { intentAction ->
                        val ids = widgetIdsByAction.getOrPut(intentAction) {
                            HashSet()
                        }
                        ids.add(widgetId)
                    }
                }
            }
        }
    }

    override fun onAttach(context: Context) {
        context.unregisterReceiver(receiver)
    }

    override fun onPause() {

    }

    override fun onResume() {

    }

    override fun onStart() {
        WeatherUpdateScheduler.scheduleUpdate(context)
    }

    override fun onStop() {

    }


    private fun updateWidgets(intent: Intent?) {
        if (intent == null) return
        val action = intent.action ?: return
        if (Intent.ACTION_BATTERY_CHANGED == action) {
            // Stores -1 when the broadcast carries no temperature.
            putInt2(
                "battery_temperature",
                intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1)
            )
        }
        val widgetManager = AppWidgetManager.getInstance(context)
        // Widgets not registered for this action are left as they are.
        widgetIdsByAction[action]?.forEach {
            ElementWidget.updateWidget(context, widgetManager, it, false)
        }
    }

    override fun onCreate() {
        val intentFilter = VariableReceiver.createIntentFilter(context)
        context.registerReceiver(receiver, intentFilter)
    }

    override fun onDestroy() {

    }

}
