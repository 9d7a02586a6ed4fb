/*
 * Base configuration screen for a home-screen widget. onCreate binds the shared layout, locks
 * portrait and defaults the result to canceled. It then reads the widget id from the launch extras
 * and finishes when the id is invalid and no WIDGET_KEY extra exists. confirm broadcasts an update
 * to WidgetUpdateReceiver, then asks widgetCreator to create the widget and returns RESULT_OK with
 * the id on success. cancel notifies widgetCreator and finishes canceled. Subclasses must set
 * widgetCreator before either runs.
 */
package me.sysavan.widgetx.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.databinding.DataBindingUtil
import app.creator.WidgetCreator
import app.util.OrientationHelper
import app.util.withPackagePrefix
import app.view.visible
import me.sysavan.base.BaseActivity
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.BaseWidgetConfigureBinding
import me.sysavan.widgetx.receiver.WidgetUpdateReceiver

abstract class BaseWidgetActivity : BaseActivity() {

    lateinit var binding: BaseWidgetConfigureBinding

    var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID

    lateinit var widgetCreator: WidgetCreator

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        OrientationHelper.lockPortrait(this)

        binding = DataBindingUtil.setContentView(this, R.layout.base_widget_configure)

        // Set before any early return, so backing out or finishing reports cancellation to the
        // widget host.
        setResult(Activity.RESULT_CANCELED)
        val extras = requireOrFinish(intent.extras) ?: return

        // 从启动的 Intent 获取 Intent 传来的 appWidgetId
        appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0)
        if (isUnassignedId(appWidgetId) && !extras.containsKey(WIDGET_KEY)) {
            finishAndRemoveTask()
            return
        }

        binding.btnConfirm.setOnClickListener {
            confirm()
        }

        binding.toolbar.setNavigationOnClickListener {
            cancel()
        }

        binding.ibRes.setOnClickListener {
            onDeleteListener?.invoke()
        }
    }

    fun cancel() {
        widgetCreator.onCancel()
        setResult(RESULT_CANCELED)
        finishAndRemoveTask()
    }

    fun confirm() {
        val context: Context = this
        sendBroadcast(Intent("widget_updated".withPackagePrefix(context)).apply {
            setClass(context, WidgetUpdateReceiver::class.java)
        })

        widgetCreator.create { id, result ->
            if (result) {
                val resultValue = Intent()
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                setResult(RESULT_OK, resultValue)
                finishAndRemoveTask()
            }
        }
    }

    fun isUnassignedId(id: Int): Boolean {
        return AppWidgetManager.INVALID_APPWIDGET_ID == id
    }

    var onDeleteListener: (() -> Unit)? = null
        set(value) {
            // Assigning null leaves the button visible; it only stores the listener.
            if (value != null) {
                binding.ibRes.visible()
            }
            field = value
        }

    companion object {
        const val WIDGET_KEY = "widget"
    }
}
