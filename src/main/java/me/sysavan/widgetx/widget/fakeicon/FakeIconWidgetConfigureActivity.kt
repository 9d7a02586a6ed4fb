/*
 * Hosts the fake icon widget configuration fragment, locked to portrait, whether or not a
 * FakeIconWidget2 entity arrives in the intent. With an entity, its app widget id replaces the
 * base activity's id and the fragment receives the entity; without one, the fragment receives the
 * base id.
 */
package me.sysavan.widgetx.widget.fakeicon

import app.widget.WidgetConfigureHost as ActivityCallback
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.core.app.ActivityCompat
import app.entity.FakeIconWidget2
import app.util.OrientationHelper
import me.sysavan.widgetx.widget.BaseWidgetActivity
import me.sysavan.widgetx.widget.fakeicon.fragments.FakeIconWidgetFragment

class FakeIconWidgetConfigureActivity : BaseWidgetActivity(), ActivityCallback {

    companion object {
        /**
         * 添加了转场动画，必须使用
         * startActivityForResult
         * [androidx.core.app.ActivityCompat]
         */
        fun start(
            entity: FakeIconWidget2,
            context: Activity,
            bundle: Bundle?
        ) {
            val intent = Intent(context, FakeIconWidgetConfigureActivity::class.java)
            intent.putExtra("widget", entity)
            // Request code 3 identifies the result, and the bundle carries the transition options.
            ActivityCompat.startActivityForResult(context, intent, 3, bundle)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        OrientationHelper.lockPortrait(this)
        showFragment(FakeIconWidgetFragment::class.java, appWidgetId)

        val entity = intent.getParcelableExtra<FakeIconWidget2>("widget") ?: run {
            showFragment(FakeIconWidgetFragment::class.java, appWidgetId)
            return
        }
        // Holds the enter transition until it is explicitly started.
        supportPostponeEnterTransition()
        // onCreate stops here when requireOrFinish yields null for the entity's id.
        val appWidgetId = requireOrFinish(entity.appWidgetId) ?: return
        super.appWidgetId = appWidgetId
        showFragment(FakeIconWidgetFragment::class.java, entity)
    }

}
