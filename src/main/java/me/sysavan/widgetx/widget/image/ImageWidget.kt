/*
 * An app widget provider that shows one stored image per widget id. onUpdate, and the adjust_mode
 * broadcast that re-runs onUpdate for every id of this provider, both go through updateWidget.
 * updateWidget loads the widget row with its image through SimpleAsync and makes a thumbnail. In
 * the result block it applies padding, shape, alpha and a click target, then pushes the
 * RemoteViews. onDeleted removes each row through the same SimpleAsync pattern. The adjust_mode
 * preference decides whether a tap opens the adjust screen or runs the widget's stored action.
 */
package me.sysavan.widgetx.widget.image

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.RemoteViews
import app.io.ImageLoader.fetchPathThumbnail
import app.prefs.getBoolean
import app.util.Logger
import app.util.applyImageShape
import app.util.createPendingIntent
import app.util.parseAction
import app.util.showToastText
import app.util.toFileUri
import app.util.withPackagePrefix
import app.widget3.WidgetStore
import async.SimpleAsync
import me.sysavan.widgetx.R
import me.sysavan.widgetx.ui.common.fragments.AdjustWidgetFragment
import me.sysavan.widgetx.widget.BaseWidget

/**
 * 图片桌面插件
 */
open class ImageWidget : BaseWidget() {

    /**
     * Nothing is set up or torn down when the first widget is added or the last one is removed.
     */
    override fun onDisabled(context: Context) {

    }

    override fun onEnabled(context: Context) {

    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            // The widget row is deleted, then the toast is shown; any deletion error
            // is swallowed so deletion still goes through.
            SimpleAsync(context) {
                WidgetStore().deleteImageWidget(appWidgetId)
            }.postResultSafely {
                val result = context.getString(R.string.deleted_widget_message, appWidgetId)
                // 提示用户已经删除小部件
                showToastText(context, result)
            }.setErrorHandler {
                // 忽略删除时的错误
            }
        }
        super.onDeleted(context, appWidgetIds)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // super.onReceive still dispatches the standard widget broadcasts; only the
        // package-prefixed adjust_mode action is handled here.
        super.onReceive(context, intent)
        when (intent.action) {
            withPackagePrefix("adjust_mode", context) -> {
                Logger.debug(javaClass, intent.action)
                val manager = AppWidgetManager.getInstance(context)
                val componentName = ComponentName(context, javaClass)
                // The ComponentName uses the runtime javaClass, so a subclass refreshes only its
                // own widgets.
                val ids = manager.getAppWidgetIds(componentName)
                onUpdate(context, manager, ids)
            }
        }
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        // Each id gets its own updateWidget call, so each widget loads and is pushed separately.
        appWidgetIds.forEach {
            updateWidget(
                context = context,
                appWidgetManager = appWidgetManager,
                appWidgetId = it
            )
        }
    }

    companion object {
        const val TAG = "ImageWidget"

        /**
         * 根据小部件id和小部件管理器更新 RemoteView
         */

        fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            SimpleAsync(context) {
                val widgetWithImage = WidgetStore().getImageWidgetWithImage(appWidgetId)
                // 如果找到图片对象，则需要根据图片路径生成一张缩略图
                val imageEntity = widgetWithImage?.image
                if (imageEntity != null) {
                    // The thumbnail is made from the stored file path and kept on the entity, so
                    // the result block only deals with views.
                    imageEntity.bitmap = fetchPathThumbnail(context, imageEntity.path.toFileUri())
                }
                widgetWithImage
            }
            .postResultSafely {
                val layout = R.layout.layout_single_image
                val remoteViews = RemoteViews(context.packageName, layout)
                // Missing padding values become 0, so a row with only paddingTop = 8 gives padding
                // (0, 8, 0, 0).
                remoteViews.setViewPadding(
                    R.id.layout,
                    it.paddingStart ?: 0,
                    it.paddingTop ?: 0,
                    it.paddingEnd ?: 0,
                    it.paddingBottom ?: 0
                )
                // Without an image or a thumbnail bitmap, updateAppWidget is never called and the
                // widget keeps what it last showed.
                it.image?.let { imageEntity ->
                    imageEntity.bitmap?.let { bitmap ->
                        val processedBitmap = applyImageShape(bitmap, imageEntity)
                        remoteViews.setImageViewBitmap(R.id.iv, processedBitmap)
                        // RemoteViews calls ImageView.setAlpha(int) with the stored alpha value.
                        remoteViews.setInt(R.id.iv, "setAlpha", imageEntity.alpha)
                        val action = it.action.parseAction()
                        // 类型为 0 的动作以图片路径作为数据
                        if (action != null && action.type == 0) {
                            // originPath is used when it is set; path is used only when originPath
                            // is null.
                            action.data = imageEntity.originPath ?: imageEntity.path
                        }
                        // In adjust mode, a tap opens the adjust screen for this id tagged IMAGE
                        // instead of running the stored action.
                        if (getBoolean("adjust_mode", false)) {
                            remoteViews.setOnClickPendingIntent(
                                R.id.iv,
                                AdjustWidgetFragment.createPendingIntent(context, appWidgetId, "IMAGE")
                            )
                        } else {
                            val openAction = createPendingIntent(action = action, context = context)
                            // A null PendingIntent leaves the image with no click handler.
                            openAction?.let { pendingIntent ->
                                remoteViews.setOnClickPendingIntent(
                                    R.id.iv,
                                    pendingIntent
                                )
                            }
                        }
                        // 应用更新
                        appWidgetManager.updateAppWidget(appWidgetId, remoteViews)
                    }
                }
            }.setErrorHandler {
                // Failures from loading or building the views are only logged under TAG.
                Log.e(TAG, it.message, it)
            }
        }
    }
}
