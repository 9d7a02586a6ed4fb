/*
 * Shows the multi-block widget configuration screen and chooses what its fragment is given.
 * start() puts a MultiBlockWidgetEntity under the "widget" extra, and onCreate reads that key
 * back. With no entity, the fragment gets the inherited appWidgetId; with one, the entity is
 * passed on only after its widget id clears requireOrFinish.
 */
package me.sysavan.widgetx.widget.multiblock

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.core.app.ActivityCompat
import app.entity.MultiBlockWidgetEntity
import app.widget.WidgetConfigureHost as ConfigureHost
import me.sysavan.widgetx.widget.BaseWidgetActivity
import me.sysavan.widgetx.widget.multiblock.fragments.MultiBlockWidgetFragment

class MultiBlockConfigureActivity : BaseWidgetActivity(), ConfigureHost {
    companion object {
        fun start(multiBlockWidgetEntity: MultiBlockWidgetEntity, context: Activity, options: Bundle?) {
            val intent = Intent(context, MultiBlockConfigureActivity::class.java)
            intent.putExtra("widget", multiBlockWidgetEntity)
            ActivityCompat.startActivityForResult(context, intent, 3, options)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val widget = intent.getParcelableExtra<MultiBlockWidgetEntity>("widget")
            ?: run {
                // The early return also skips the postponed transition below, so that hold applies
                // only when an entity was passed.
                showFragment(MultiBlockWidgetFragment::class.java, appWidgetId)
                return
            }
        supportPostponeEnterTransition() // 阻止共享转场动画，等待后面开始
        // When requireOrFinish yields null no fragment is shown; otherwise appWidgetId is set
        // first so it already holds the entity's id when showFragment runs.
        requireOrFinish(widget.appWidgetId)?.let { wId ->
            appWidgetId = wId
            showFragment(MultiBlockWidgetFragment::class.java, widget)
        }
    }
}
