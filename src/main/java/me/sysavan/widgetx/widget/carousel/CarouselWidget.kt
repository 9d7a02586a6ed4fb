/*
 * Runs a home-screen carousel widget whose slides come from a remote adapter backed by
 * CarouseFlipperService inside R.id.avf. refreshWidget loads the stored entity off the main
 * thread, picks a layout from its interval, binds the adapter, the click template and the
 * prev/next buttons, then has the adapter reload. showNextSlide and showPreviousSlide reload the
 * entity only to rebuild the layout id and step the flipper with a partial update, so they depend
 * on refreshWidget having bound the widget first.
 */
package me.sysavan.widgetx.widget.carousel

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.RemoteViews
import app.entity.CarouselWidgetEntity
import app.entity.WidgetAction
import app.util.PendingIntentHelper
import app.util.createPendingIntent
import app.util.error
import app.widget3.WidgetRepository
import async.SimpleAsync
import me.sysavan.widgetx.R
import me.sysavan.widgetx.service.remote.CarouseFlipperService
import me.sysavan.widgetx.ui.ActionDispatchActivity
import me.sysavan.widgetx.widget.BaseWidget

/**
 * 幻灯片小部件
 */
class CarouselWidget : BaseWidget() {

    companion object {

        /**
         * Builds views bound to the flipper service, passing the widget id to it as
         * extra_widget_id.
         */
        private fun createRemoteViews(context: Context, widget: CarouselWidgetEntity, layout: Int): RemoteViews {
            val rv = RemoteViews(context.packageName, layout)
            val intent = Intent(context, CarouseFlipperService::class.java)
            // Without an appWidgetId the bare layout is returned, with no adapter or click
            // template attached.
            val appWidgetId = widget.appWidgetId ?: return rv
            intent.putExtra("extra_widget_id", appWidgetId)
            // Intent equality ignores extras, so writing the whole intent, extras included, into
            // its data URI keeps each widget's adapter intent distinct; otherwise different
            // widgets could share one adapter binding.
            intent.data = Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME))
            rv.setRemoteAdapter(R.id.avf, intent)
            val template = Intent(context, ActionDispatchActivity::class.java)
            // Slide items fill in this template, which opens ActionDispatchActivity;
            // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent.
            rv.setPendingIntentTemplate(R.id.avf, PendingIntentHelper.getActivityCompat(context, 0, template, PendingIntent.FLAG_UPDATE_CURRENT))
            return rv
        }

        /**
         * 根据小部件的属性中的循环间隔时间获取适合的幻灯片类型的布局资源id
         *
         * @param widget 小部件实体
         *
         * @return 资源id
         */
        fun getLayoutForInterval(widget: CarouselWidgetEntity): Int {
            // Only exact values match: 60000 picks the 60s layout, while an unlisted value such as
            // 45000 keeps the 30s default.
            var layout = R.layout.widget_carousel_adapter_slide_30s
            val interval = widget.interval
            if (interval == 10000L) {
                layout = R.layout.widget_carousel_adapter_slide_10s
            } else if (interval == 30000L) {
                layout = R.layout.widget_carousel_adapter_slide_30s
            } else if (interval == 60000L) {
                layout = R.layout.widget_carousel_adapter_slide_60s
            } else if (interval == 300000L) {
                layout = R.layout.widget_carousel_adapter_slide_5mins
            } else if (interval == 600000L) {
                layout = R.layout.widget_carousel_adapter_slide_10mins
            } else if (interval == 1800000L) {
                layout = R.layout.widget_carousel_adapter_slide_30mins
            }
            return layout
        }

        fun getLeftLayoutForInterval(widget: CarouselWidgetEntity): Int {
            // Only 10s and 30s have their own left layouts; 60000 and longer reuse the rightward
            // layouts, and unknown values fall back to the 30s layout.
            return when (widget.interval) {
                10_000L -> R.layout.widget_carousel_adapter_slide_10s_left
                30_000L -> R.layout.widget_carousel_adapter_slide_30s_left
                60_000L -> R.layout.widget_carousel_adapter_slide_60s
                300_000L -> R.layout.widget_carousel_adapter_slide_5mins
                600_000L -> R.layout.widget_carousel_adapter_slide_10mins
                1_800_000L -> R.layout.widget_carousel_adapter_slide_30mins
                else -> R.layout.widget_carousel_adapter_slide_30s
            }
        }

        /**
         * 根据id获取指定的widget的轮播图间距的布局，然后让它朝右边滚动
         *
         * @param context          上下文
         * @param appWidgetManager 小部件管理器
         * @param appWidgetId      小部件id
         */
        fun showNextSlide(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            SimpleAsync(context) {
                // Runs in the background; a missing entity gives null instead of a layout id.
                WidgetRepository().loadWidgetDetails(appWidgetId)?.let { getLayoutForInterval(it) }
            }.postResultSafely {
                // The layout id is built the same way refreshWidget builds it, so for a given
                // interval both refer to the same layout.
                val rv = RemoteViews(context.packageName, it)
                rv.showNext(R.id.avf)
                // Only the flip is applied; a full update would drop the adapter and click
                // templates set by refreshWidget.
                appWidgetManager.partiallyUpdateAppWidget(appWidgetId, rv)
            }.setErrorHandler { error(it.message, it) }
        }

        /**
         * 根据id获取指定的widget的轮播图间距的布局，然后让它朝左边滚动
         *
         * @param context          上下文
         * @param appWidgetManager 小部件管理器
         * @param appWidgetId      小部件id
         */
        fun showPreviousSlide(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            SimpleAsync(context) {
                WidgetRepository().loadWidgetDetails(appWidgetId)?.let { getLayoutForInterval(it) }
            }.postResultSafely {
                val rv = RemoteViews(context.packageName, it)
                rv.showPrevious(R.id.avf)
                // Only the flip is applied; a full update would drop the adapter and click
                // templates set by refreshWidget.
                appWidgetManager.partiallyUpdateAppWidget(appWidgetId, rv)
            }.setErrorHandler { error(it.message, it) }
        }

        /**
         * 刷新指定id的widget的布局
         *
         * @param context          上下文
         * @param appWidgetManager 小部件管理器
         * @param appWidgetId      小部件id
         */
        fun refreshWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            SimpleAsync(context) { WidgetRepository().loadWidgetDetails(appWidgetId) }
                    .postResultSafely {
                        // The layout comes from the stored interval, so a changed interval takes
                        // effect only when this refresh runs again.
                        val rv = createRemoteViews(context, it, getLayoutForInterval(it))
                        // 设置上下切换的按钮
                        val prevIntent = createPendingIntent(WidgetAction(data = appWidgetId.toString(), type = 10), context)
                        val nextIntent = createPendingIntent(WidgetAction(data = appWidgetId.toString(), type = 7), context)
                        rv.setOnClickPendingIntent(R.id.iv_prev, prevIntent)
                        rv.setOnClickPendingIntent(R.id.iv_next, nextIntent)
                        // A full update replaces all views applied before; the notify that follows
                        // then makes the adapter reload its data for R.id.avf.
                        appWidgetManager.updateAppWidget(appWidgetId, rv)
                        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.avf)
                    }
                    .setErrorHandler { error(it.message, it) }
        }

    }


    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        // Each deleted id gets its own background load, and the loaded entity goes to
        // WidgetIdChecker while errors are logged.
        appWidgetIds.forEach {
            SimpleAsync(context) {
                WidgetRepository().loadWidget(it)
            }.postResultSafely(WidgetIdChecker).setErrorHandler { error(it.message, it) }
        }
        // super runs right after the loads are scheduled and does not wait for them to finish.
        super.onDeleted(context, appWidgetIds)
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Base handling runs first; each id then starts its own asynchronous refresh, so refreshes
        // may finish in any order.
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        for (appWidgetId in appWidgetIds) {
            refreshWidget(context, appWidgetManager, appWidgetId)
        }
    }

    /**
     * Neither override calls super, so any BaseWidget handling of the enable and disable
     * broadcasts does not run.
     */
    override fun onDisabled(context: Context) {}

    override fun onEnabled(context: Context) {}

}
