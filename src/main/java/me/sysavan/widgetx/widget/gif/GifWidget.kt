/*
 * Drives a home-screen GIF widget: for each widget ID it loads the stored record off the main
 * thread and picks a render path by the record's playType. Each path draws a still bitmap into
 * RemoteViews and starts background work for playback, screen-unlock and power events. All start
 * helpers pass the widget ID and an action code in the same two extras, "extra_widget_id" and
 * "extra_action". Image helpers fetch the bitmap inside the SimpleAsync block and apply it in
 * postResult, so updateAppWidget runs only once the bitmap is ready.
 */
package me.sysavan.widgetx.widget.gif

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.RemoteViews
import async.SimpleAsync
import app.io.ImageLoader
import app.io.SdkCheck
import app.entity.GifWidgetEntity
import me.sysavan.widgetx.R
import me.sysavan.widgetx.service.foreground.DaemonService
import me.sysavan.widgetx.service.remote.GifFlipperService
import me.sysavan.widgetx.service.service.GifPlayService
import me.sysavan.widgetx.ui.ActionDispatchActivity
import me.sysavan.widgetx.widget.BaseWidget
import app.widget3.WidgetRecordRepository
import app.util.PendingIntentHelper
import app.util.absolutePath
import app.util.roundCorners
import app.util.withPackagePrefix

/**
 * 动图小部件。
 */
class GifWidget : BaseWidget() {
    /**
     * TAG labels error logs; ACTION_PLAY_GIF gets the package prefix before it is used as a click
     * action.
     */
    companion object {
        const val TAG = "GifWidget"
        const val ACTION_PLAY_GIF = "play_gif"

        /**
         * 启动播放窗口小部件的服务
         * @param context 上下文
         * @param widgetId 窗口小部件ID
         * @param action 动作
         */
        internal fun startPlayService(context: Context, widgetId: Int, action: Int = 1) {
            // On Oreo and later the request goes to DaemonService as a foreground start, since
            // background services may not be started freely there. Earlier versions go straight to
            // GifPlayService with no intent action set.
            if (SdkCheck.isOreoOrLater()) {
                val intent = Intent(context, DaemonService::class.java).apply {
                    this.action = "action_play_gif".withPackagePrefix(context)
                    putExtra("extra_widget_id", widgetId)
                    putExtra("extra_action", action)
                }
                context.startForegroundService(intent)
            } else {
                val intent = Intent(context, GifPlayService::class.java).apply {
                    putExtra("extra_widget_id", widgetId)
                    putExtra("extra_action", action)
                }
                context.startService(intent)
            }
        }

        /**
         * Unlike startPlayService, this always targets DaemonService; only the start call changes
         * with the SDK level.
         */
        internal fun startPowerReceiver(context: Context, widgetId: Int, action: Int = 1) {
            val intentAction = "action_power_receiver".withPackagePrefix(context)
            val intent = Intent(context, DaemonService::class.java).apply {
                this.action = intentAction
                putExtra("extra_widget_id", widgetId)
                putExtra("extra_action", action)
            }
            if (SdkCheck.isOreoOrLater()) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        /**
         * Both branches build the same intent and differ only in the start call. action has no
         * default, so callers pass it explicitly; updateWidget passes 0.
         */
        internal fun startGifPowerSave(context: Context, widgetId: Int, action: Int) {
            if (SdkCheck.isOreoOrLater()) {
                val intent = Intent(context, DaemonService::class.java).apply {
                    this.action = "action_gif_power_save".withPackagePrefix(context)
                    putExtra("extra_widget_id", widgetId)
                    putExtra("extra_action", action)
                }
                context.startForegroundService(intent)
            } else {
                val intent = Intent(context, DaemonService::class.java).apply {
                    this.action = "action_gif_power_save".withPackagePrefix(context)
                    putExtra("extra_widget_id", widgetId)
                    putExtra("extra_action", action)
                }
                context.startService(intent)
            }
        }

        internal fun startUserPresentGif(context: Context, widgetId: Int, action: Int = 1) {
            val intentAction = "action_user_present_gif".withPackagePrefix(context)
            val intent = Intent(context, DaemonService::class.java).apply {
                this.action = intentAction
                putExtra("extra_widget_id", widgetId)
                putExtra("extra_action", action)
            }
            if (SdkCheck.isOreoOrLater()) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        /**
         * 更新窗口小部件
         * @param context 上下文
         * @param appWidgetManager 窗口小部件管理器，用来更新小部件
         * @param appWidgetId 窗口小部件ID
         */
        fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            // The repository lookup runs in the async block. postResultSafely receives the entity,
            // and any failure reaches the error handler, which logs it.
            SimpleAsync(context) {
                WidgetRecordRepository().findRecordWithImage(appWidgetId)
            }.postResultSafely { gifWidgetEntity: GifWidgetEntity ->
                startGifPowerSave(context, appWidgetId, 0)
                // The power-save start above runs with action 0 for every playType before this
                // branch.
                when (gifWidgetEntity.playType) {
                    // Types 0 and 1 draw a plain bitmap, and updateSingleImageWidget then starts
                    // playback with the default action 1 once the bitmap loads. For playType 1,
                    // user-present and power receiver get action 0, and play gets 1 later.
                    0, 1 -> {
                        startUserPresentGif(context, appWidgetId, 0)
                        startPowerReceiver(context, appWidgetId, 0)
                        updateSingleImageWidget(context, appWidgetManager, gifWidgetEntity)
                    }

                    // Type 2 uses the tappable layout, whose click sends ACTION_PLAY_GIF to
                    // ActionDispatchActivity; all three services start with action 0.
                    2 -> {
                        updateSingleImage(context, appWidgetManager, gifWidgetEntity)
                        startPlayService(context, appWidgetId, 0)
                        startUserPresentGif(context, appWidgetId, 0)
                        startPowerReceiver(context, appWidgetId, 0)
                    }

                    // In this branch the power receiver gets the default action 1, while
                    // user-present and play get 0.
                    4, 3 -> {
                        updateRoundedImage(context, appWidgetManager, gifWidgetEntity)
                        startPowerReceiver(context, appWidgetId)
                        startUserPresentGif(context, appWidgetId, 0)
                        startPlayService(context, appWidgetId, 0)
                    }

                    // Here the user-present start gets the default action 1 and the other two get
                    // 0.
                    5 -> {
                        updateRoundedImage(context, appWidgetManager, gifWidgetEntity)
                        startUserPresentGif(context, appWidgetId)
                        startPlayService(context, appWidgetId, 0)
                        startPowerReceiver(context, appWidgetId, 0)
                    }

                    else -> {
                        // Any other playType only redraws the image and starts no service besides
                        // power save.
                        updateRoundedImage(context, appWidgetManager, gifWidgetEntity)
                    }
                }
            }.setErrorHandler {
                Log.e(TAG, it.message, it)
            }
        }

        /**
         * Loads a preview bitmap, then binds the flipper view R.id.avf to GifFlipperService. It
         * notifies a data change so the adapter reloads its items.
         */
        private fun updateFlipperWidget(
            context: Context,
            manager: AppWidgetManager,
            widget: GifWidgetEntity
        ) {
            val views = RemoteViews(context.packageName, R.layout.widget_gif_flipper)
            SimpleAsync(context) {
                ImageLoader.fetchBitmapFromPathSync(context, widget.image?.path.absolutePath())
            }.postResult { imageBitmap ->
                val intent = Intent(context, GifFlipperService::class.java).apply {
                    putExtra("extra_widget_id", widget.appWidgetId ?: 0)
                    // Setting data to the intent's own URI form puts the widget ID into a field
                    // that Intent.filterEquals compares. That keeps adapter intents for different
                    // widgets distinct, because extras alone are not compared.
                    data = Uri.parse(toUri(Intent.URI_INTENT_SCHEME))
                }
                views.setRemoteAdapter(R.id.avf, intent)
                views.setImageViewBitmap(R.id.iv_preview, imageBitmap)
                manager.updateAppWidget(widget.appWidgetId!!, views)
                manager.notifyAppWidgetViewDataChanged(
                    widget.appWidgetId!!,
                    R.id.avf
                )
            }
        }

        fun updateSingleImage(
            context: Context,
            appWidgetManager: AppWidgetManager,
            widget: GifWidgetEntity
        ) {
            val widgetViews = RemoteViews(context.packageName, R.layout.layout_single_image)
            SimpleAsync(context) {
                // A null image or radius counts as 0 and leaves the bitmap unrounded; a radius of
                // 12 calls roundCorners(12f).
                if ((widget.image?.radius ?: 0) > 0) {
                    ImageLoader.fetchBitmapFromPathSync(context, widget.image?.path.absolutePath())?.roundCorners((widget.image?.radius ?: 0).toFloat())
                } else {
                    ImageLoader.fetchBitmapFromPathSync(context, widget.image?.path.absolutePath())
                }
            }.postResult { image ->
                widgetViews.setImageViewBitmap(R.id.iv, image)
                Intent(context, ActionDispatchActivity::class.java).apply {
                    // The timestamp URI makes each click intent differ from the others.
                    // FLAG_UPDATE_CURRENT with request code 0 then cannot overwrite another
                    // widget's PendingIntent.
                    data = Uri.parse("random://${System.currentTimeMillis()}")
                    action = ACTION_PLAY_GIF.withPackagePrefix(context)
                    putExtra("extra_widget_id", widget.appWidgetId)
                }.let {
                    PendingIntentHelper.getActivityCompat(
                        context,
                        0,
                        it,
                        PendingIntent.FLAG_UPDATE_CURRENT
                    )
                }.also {
                    widgetViews.setOnClickPendingIntent(R.id.iv, it)
                }

                // The !! throws if the entity carries no appWidgetId.
                appWidgetManager.updateAppWidget(widget.appWidgetId!!, widgetViews)
            }
        }

        /**
         * Loads the bitmap the same way as updateSingleImage but sets no click handler, so tapping
         * the widget does nothing here.
         */
        fun updateRoundedImage(
            context: Context,
            appWidgetManager: AppWidgetManager,
            widget: GifWidgetEntity
        ) {
            val widgetViews = RemoteViews(context.packageName, R.layout.layout_single_image)
            SimpleAsync(context) {
                if ((widget.image?.radius ?: 0) > 0) {
                    ImageLoader.fetchBitmapFromPathSync(context, widget.image?.path.absolutePath())?.roundCorners((widget.image?.radius ?: 0).toFloat())
                } else {
                    ImageLoader.fetchBitmapFromPathSync(context, widget.image?.path.absolutePath())
                }
            }.postResult { image ->
                widgetViews.setImageViewBitmap(R.id.iv, image)
                appWidgetManager.updateAppWidget(widget.appWidgetId!!, widgetViews)
            }
        }

        /**
         * Ignores image.radius, so the bitmap is never rounded on this path.
         */
        private fun updateSingleImageWidget(
            context: Context,
            manager: AppWidgetManager,
            widget: GifWidgetEntity
        ) {
            val widgetViews = RemoteViews(context.packageName, R.layout.layout_single_image)
            SimpleAsync(context) {
                ImageLoader.fetchBitmapFromPathSync(context, widget.image?.path.absolutePath())
            }.postResult { bitmap ->
                startPlayService(context, widget.appWidgetId ?: 0)
                widgetViews.setImageViewBitmap(R.id.iv, bitmap)
                manager.updateAppWidget(widget.appWidgetId!!, widgetViews)
            }
        }
    }

    override fun onDisabled(context: Context) {
    }

    override fun onEnabled(context: Context) {
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // Each ID triggers its own async lookup, so the widgets finish updating in no fixed order.
        for (appWidgetId in appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            // Each record lookup result goes to GifWidgetDeleteCallback, and lookup errors go to
            // GifWidgetIgnoreError.
            SimpleAsync(context) {
                WidgetRecordRepository().findRecordById(appWidgetId)
            }.postResultSafely(GifWidgetDeleteCallback(context, appWidgetId))
                .setErrorHandler(GifWidgetIgnoreError)
        }
        // super runs right after the lookups are scheduled, without waiting for the callbacks.
        super.onDeleted(context, appWidgetIds)
    }
}
