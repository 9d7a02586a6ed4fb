/*
 * Opens the GIF widget configuration screen and picks its mode from the "widget" extra. Without
 * the extra, a new widget is set up for the appWidgetId the base activity already holds. With it,
 * the passed GifWidgetEntity is edited. start builds that edit-mode intent for a calling activity.
 */
package me.sysavan.widgetx.widget.gif

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.core.app.ActivityCompat
import app.entity.GifWidgetEntity
import me.sysavan.widgetx.widget.BaseWidgetActivity
import me.sysavan.widgetx.widget.gif.fragments.GifWidgetFragment

class GifWidgetConfigureActivity : BaseWidgetActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        intent.getParcelableExtra<GifWidgetEntity>("widget").let {
            if (it == null) {
                showFragment(GifWidgetFragment::class.java, appWidgetId)
            } else {
                supportPostponeEnterTransition()
                // When requireOrFinish yields null, onCreate returns here and no fragment is
                // shown.
                val appWidgetId = requireOrFinish(it.appWidgetId) ?: return
                this.appWidgetId = appWidgetId
                showFragment(GifWidgetFragment::class.java, it)
            }
        }
    }

    companion object {
        fun start(gifWidgetEntity: GifWidgetEntity, context: Activity, options: Bundle?) {
            val intent = Intent(context, GifWidgetConfigureActivity::class.java)
            intent.putExtra("widget", gifWidgetEntity)
            ActivityCompat.startActivityForResult(context, intent, 3, options)
        }
    }
}
