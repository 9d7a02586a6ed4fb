/*
 * Shows the carousel widget settings screen. With no "widget" extra, it opens a
 * CarouselWidgetFragment for the activity's current appWidgetId. When start() supplies an entity,
 * it opens the fragment to edit that entity.
 */
package me.sysavan.widgetx.widget.carousel

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.core.app.ActivityCompat
import app.entity.CarouselWidgetEntity
import app.widget.WidgetConfigureHost
import me.sysavan.widgetx.widget.BaseWidgetActivity
import me.sysavan.widgetx.widget.carousel.fragments.CarouselWidgetFragment

class CarouselWidgetConfigureActivity : BaseWidgetActivity(), WidgetConfigureHost {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val widget = intent.getParcelableExtra<CarouselWidgetEntity>("widget")
        if (widget == null) {
            showFragment(CarouselWidgetFragment::class.java, appWidgetId)
        } else {
            supportPostponeEnterTransition()
            // If requireOrFinish yields null, onCreate returns before any fragment is shown.
            // Otherwise the entity's id replaces the activity's appWidgetId before the fragment is
            // created.
            val appWidgetId = requireOrFinish(widget.appWidgetId) ?: return
            this.appWidgetId = appWidgetId
            showFragment(CarouselWidgetFragment::class.java, widget)
        }
    }

    companion object {
        fun start(carouselWidgetEntity: CarouselWidgetEntity, context: Activity, bundle: Bundle?) {
            val intent = Intent(context, CarouselWidgetConfigureActivity::class.java)
            intent.putExtra("widget", carouselWidgetEntity)
            ActivityCompat.startActivityForResult(context, intent, 3, bundle)
        }
    }
}
