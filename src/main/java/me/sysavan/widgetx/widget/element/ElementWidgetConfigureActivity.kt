/*
 * Shows the element widget settings screen. With no "widget" extra, it opens an
 * ElementWidgetFragment for the activity's current appWidgetId. When start() supplies an entity,
 * it opens the fragment to edit that entity. Back leaves by finishing and removing the task.
 */
package me.sysavan.widgetx.widget.element

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.core.app.ActivityCompat
import app.entity.ElementWidgetEntity
import app.widget.WidgetConfigureHost
import me.sysavan.widgetx.widget.BaseWidgetActivity
import me.sysavan.widgetx.widget.element.fragments.ElementWidgetFragment

class ElementWidgetConfigureActivity : BaseWidgetActivity(), WidgetConfigureHost {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val widget = intent.getParcelableExtra<ElementWidgetEntity>("widget")
        if (widget == null) {
            showFragment(ElementWidgetFragment::class.java, appWidgetId)
        } else {
            supportPostponeEnterTransition()
            // A null from requireOrFinish ends onCreate with no fragment shown. Otherwise the
            // entity's id becomes the activity's appWidgetId.
            val appWidgetId = requireOrFinish(widget.appWidgetId) ?: return
            this.appWidgetId = appWidgetId
            showFragment(ElementWidgetFragment::class.java, widget)
        }
    }

    /**
     * Back bypasses the default handling and finishes the activity together with its task.
     */
    override fun onBackPressed() {
        finishAndRemoveTask()
    }

    companion object {
        fun start(elementWidgetEntity: ElementWidgetEntity, context: Activity, bundle: Bundle?) {
            val intent = Intent(context, ElementWidgetConfigureActivity::class.java)
            intent.putExtra("widget", elementWidgetEntity)
            ActivityCompat.startActivityForResult(context, intent, 3, bundle)
        }
    }
}
