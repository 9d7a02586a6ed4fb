/*
 * Opens the long-picture widget configuration screen, locked to portrait, and reads an optional
 * ImageWidgetEntity from the "widget" extra. If it is absent, LongPictureFragment sets up a new
 * widget for the base activity's appWidgetId; if it is present, that entity is edited. In edit
 * mode the enter transition is postponed, and LongPictureFragment.setupViews starts it again after
 * naming its grid view. start launches this edit mode for a result.
 */
package me.sysavan.widgetx.widget.longpic

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.core.app.ActivityCompat
import app.widget.WidgetConfigureHost
import app.entity.ImageWidgetEntity
import app.util.OrientationHelper
import me.sysavan.widgetx.widget.BaseWidgetActivity
import me.sysavan.widgetx.widget.longpic.fragments.LongPictureFragment

class LongPictureWidgetConfigureActivity : BaseWidgetActivity(),
    WidgetConfigureHost {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        OrientationHelper.lockPortrait(this)
        intent.getParcelableExtra<ImageWidgetEntity>("widget").let {
            if (it == null) {
                showFragment(LongPictureFragment::class.java, appWidgetId)
            } else {
                supportPostponeEnterTransition()
                // A null from requireOrFinish ends onCreate with no fragment shown.
                val appWidgetId = requireOrFinish(it.appWidgetId) ?: return
                this.appWidgetId = appWidgetId
                showFragment(LongPictureFragment::class.java, it)
            }
        }
    }

    companion object {
        fun start(imageWidgetEntity: ImageWidgetEntity, context: Activity, options: Bundle?) {
            val intent = Intent(context, LongPictureWidgetConfigureActivity::class.java)
            intent.putExtra("widget", imageWidgetEntity)
            ActivityCompat.startActivityForResult(context, intent, 3, options)
        }
    }
}
