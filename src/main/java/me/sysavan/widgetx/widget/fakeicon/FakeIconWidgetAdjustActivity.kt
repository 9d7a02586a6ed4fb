/*
 * Opens a screen for adjusting one placed widget: start packs its app widget id into an intent
 * extra, and onCreate reads it back and passes it to the adjust fragment.
 */
package me.sysavan.widgetx.widget.fakeicon

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.util.OrientationHelper
import me.sysavan.base.BaseActivity
import me.sysavan.widgetx.R
import me.sysavan.widgetx.widget.fakeicon.fragments.FakeIconWidgetAdjustFragment

class FakeIconWidgetAdjustActivity : BaseActivity() {

    companion object {

        fun start(context: Context, appWidgetId: Int) {
            val intent = Intent(context, FakeIconWidgetAdjustActivity::class.java)
            // A new task is required when the given context is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.putExtra("extra_widget_id", appWidgetId)
            context.startActivity(intent)
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        OrientationHelper.unlockOrientation(this)
        setContentView(R.layout.activity_fake_icon_widget_adjust)
        // The key must match the one in start; a missing extra yields INVALID_APPWIDGET_ID.
        val appWidgetId = intent.getIntExtra("extra_widget_id", AppWidgetManager.INVALID_APPWIDGET_ID)

        showFragment(FakeIconWidgetAdjustFragment::class.java, appWidgetId)
    }
}
