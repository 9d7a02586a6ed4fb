/*
 * Opens the image widget configuration screen in one of two modes picked by the "widget" extra.
 * One sets up a new widget for the appWidgetId already held by the base activity; the other edits
 * the passed ImageWidgetEntity. start builds the edit-mode intent and launches it for a result
 * with request code 3 and the caller's options.
 */
package me.sysavan.widgetx.widget.image

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.core.app.ActivityCompat
import app.entity.ImageWidgetEntity
import me.sysavan.widgetx.widget.BaseWidgetActivity
import me.sysavan.widgetx.widget.image.fragments.ImageWidgetFragment

class ImageWidgetConfigureActivity : BaseWidgetActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        intent.getParcelableExtra<ImageWidgetEntity>("widget").let {
            if (it == null) {
                showFragment(ImageWidgetFragment::class.java, appWidgetId)
            } else {
                supportPostponeEnterTransition()
                // If requireOrFinish rejects the entity's id by returning null, onCreate stops
                // before any fragment is shown.
                val appWidgetId = requireOrFinish(it.appWidgetId) ?: return
                this.appWidgetId = appWidgetId
                showFragment(ImageWidgetFragment::class.java, it)
            }
        }
    }

    companion object {
        fun start(imageWidgetEntity: ImageWidgetEntity, context: Activity, options: Bundle?) {
            val intent = Intent(context, ImageWidgetConfigureActivity::class.java)
            intent.putExtra("widget", imageWidgetEntity)
            ActivityCompat.startActivityForResult(context, intent, 3, options)
        }
    }
}
