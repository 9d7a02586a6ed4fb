/*
 * Feeds a home-screen AdapterViewFlipper through RemoteViewsService. The factory reads the widget
 * id from the extra_widget_id extra in onCreate and reloads the CarouselWidgetEntity through
 * WidgetRepository on every onDataSetChanged. getViewAt then builds one layout_carousel_item per
 * image. The loaded entity is the only state shared between calls, and getCount reads its image
 * count, so a failed load shows no items. Images, titles and actions are matched by the same
 * position index.
 */
package me.sysavan.widgetx.service.remote

import android.content.Intent
import android.util.Log
import android.util.TypedValue
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import app.entity.CarouselWidgetEntity
import app.io.ImageLoader
import app.util.applyImageShape
import app.widget3.WidgetRepository
import me.sysavan.widgetx.R

/**
 * 幻灯片组件的service：AdapterViewFlipper 的每一项是一张图片及其标题
 */
class CarouseFlipperService : RemoteViewsService() {
    companion object {
        const val TAG = "CarouseFlipperService"
    }

    override fun onGetViewFactory(intent: Intent?): RemoteViewsFactory {
        return CarouselViewsFactory(intent, this)
    }

    class CarouselViewsFactory(
        private val intent: Intent?,
        private val service: CarouseFlipperService
    ) : RemoteViewsFactory {
        var widgetId: Int = 0
        var widget: CarouselWidgetEntity? = null

        override fun onCreate() {
            // With no intent or no extra, the id stays 0.
            widgetId = intent?.getIntExtra("extra_widget_id", 0) ?: 0
        }

        override fun onDataSetChanged() {
            widget = try {
                WidgetRepository().loadWidgetDetails(widgetId)
            } catch (e: Exception) {
                Log.e(TAG, e.message, e)
                null
            }
        }

        override fun getViewAt(position: Int): RemoteViews {
            val rv = RemoteViews(service.packageName, R.layout.layout_carousel_item)
            // Each missing piece returns the bare item layout instead of failing.
            val widget = widget ?: return rv
            val image = widget.images?.getOrNull(position) ?: return rv
            val path = image.path ?: return rv
            // The stored bitmap is drawn with the image's shape (radius percent, circle, rotation).
            ImageLoader.fetchPathThumbnail(service, path)?.let {
                rv.setImageViewBitmap(R.id.iv, it.applyImageShape(image))
            }
            // Alpha goes through ImageView.setAlpha(int), from 0 (transparent) to 255 (opaque).
            rv.setInt(R.id.iv, "setAlpha", image.alpha)
            val title = widget.titles?.getOrNull(position)
            rv.setTextViewText(R.id.tv, title ?: "")
            // titleSize is applied in sp; when it is null, the layout's own text size stays.
            widget.titleSize?.let { rv.setTextViewTextSize(R.id.tv, TypedValue.COMPLEX_UNIT_SP, it.toFloat()) }
            widget.titleColor?.let { rv.setTextColor(R.id.tv, it) }
            // The click is filled into CarouselWidget's ActionDispatchActivity template.
            widget.actions?.get(position)?.copy()?.let { action ->
                when (action.type) {
                    // 查看原图
                    0 -> action.data = image.originPath ?: image.path
                    // 下一张：以小部件id作为数据
                    7 -> action.data = widgetId.toString()
                }
                rv.setOnClickFillInIntent(R.id.iv, Intent().putExtra("action", action))
            }
            return rv
        }

        override fun getCount(): Int = widget?.images?.size ?: 0

        override fun getLoadingView(): RemoteViews? = null

        /**
         * Ids are simply positions, which hasStableIds declares stable.
         */
        override fun getItemId(position: Int): Long = position.toLong()

        override fun getViewTypeCount(): Int = 1

        override fun hasStableIds(): Boolean = true

        override fun onDestroy() {
            widget = null
        }
    }
}
