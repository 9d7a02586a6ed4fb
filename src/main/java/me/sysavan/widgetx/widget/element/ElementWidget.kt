/*
 * Home-screen widget provider that draws element widgets into bitmaps and manages their variable
 * watching and deletion. updateWidget loads a widget row with its elements on a background task,
 * builds RemoteViews through ElementWidgetUpdater, pushes them to the AppWidgetManager on the main
 * thread, and asks DaemonService to watch the widget's variables when it has any. onDeleted stops
 * that watching and posts a notification that offers to delete or keep the row. The companion's
 * bitmap helpers share drawElements, which paints each element manager onto a canvas of the
 * entity's size. createWidgetBitmap first prepares blur caches and copies the managers with the
 * given context, while createBackgroundBitmap paints the backgrounds on their own bitmap.
 */
package me.sysavan.widgetx.widget.element

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.text.TextPaint
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import app.entity.ElementWidgetEntity
import app.notification.ChannelHelper
import app.util.showToastText
import app.util.withPackagePrefix
import app.widget.element.ElementWidgetUpdater
import app.widget3.WidgetRepository2
import async.SimpleAsync
import image.bindBlurAndShadow
import me.sysavan.widgetx.R
import me.sysavan.widgetx.service.foreground.DaemonService
import me.sysavan.widgetx.service.service.DeleteActionService
import me.sysavan.widgetx.view.ElementView
import me.sysavan.widgetx.widget.BaseWidget

/**
 * 元素桌面插件：元素画在一张图片上，背景另画一张
 */
class ElementWidget : BaseWidget() {

    /**
     * Overridden without calling super, so nothing runs when the first instance is added or the
     * last one is removed.
     */
    override fun onDisabled(context: Context) {
    }

    override fun onEnabled(context: Context) {
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        // Each id gets its own background lookup. super.onDeleted below runs right away rather
        // than waiting for these lookups.
        for (appWidgetId in appWidgetIds) {
            // The row is only marked deleted, so the widget stays in the app's list.
            SimpleAsync(context) {
                WidgetRepository2().findDeletedWidget(appWidgetId)
            }.postResultSafely { widget ->
                // 不再关注变量
                if (!widget.variables.isNullOrEmpty()) {
                    // Passing null makes watchVariables send extra_action 0, the stop request.
                    watchVariables(context, appWidgetId, null)
                }
                context.showToastText(context.getString(R.string.deleted_widget_message, appWidgetId))
                // Posted under the row id, which DeleteActionService cancels when either action runs.
                val id = widget.id!!
                // The Long row id is narrowed with toInt() to serve as the notification id.
                NotificationManagerCompat.from(context).notify(id.toInt(),
                    NotificationCompat.Builder(context, ChannelHelper.getChannelId(context))
                        .setSmallIcon(R.drawable.ic_launcher_foreground)
                        .setContentText(context.getString(R.string.deleted_widget_message, appWidgetId))
                        .addAction(0, context.getString(R.string.delete), DeleteActionService.createDeleteActionIntent(context, id))
                        .addAction(0, context.getString(R.string.dont_delete), DeleteActionService.createDontDeleteActionIntent(context, id))
                        .build())
            }.setErrorHandler {
                // 忽略删除时的错误
            }
        }
        super.onDeleted(context, appWidgetIds)
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        // Like ImageWidget: the click handlers follow the new adjust_mode value.
        if (intent.action == "adjust_mode".withPackagePrefix(context)) {
            val manager = AppWidgetManager.getInstance(context)
            // Redraws every instance of this provider, not only the ids named in the intent.
            onUpdate(context, manager, manager.getAppWidgetIds(ComponentName(context, javaClass)))
        }
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // Each widget then redraws on its own background task, so the ids finish in no fixed
        // order.
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        appWidgetIds.forEach {
            updateWidget(context, appWidgetManager, it)
        }
    }

    companion object {
        const val TAG = "ElementWidget"

        /**
         * @param watchVariables false when the redraw comes from a variable change itself
         * (VariableHandler), so the daemon is not asked again to watch the same variables.
         */
        @JvmStatic
        @JvmOverloads
        fun updateWidget(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int,
            watchVariables: Boolean = true
        ) {
            // The block returns the widget and its views as a pair, so the main-thread block has
            // both the variables and the views.
            SimpleAsync(context) {
                // The bitmaps are drawn here, off the main thread.
                WidgetRepository2().findWidgetWithElements(appWidgetId)?.let { widget ->
                    widget to ElementWidgetUpdater(context, widget).createViews()
                }
            }.postResultSafely { (widget, views) ->
                appWidgetManager.updateAppWidget(appWidgetId, views)
                // Only widgets that show variables start the daemon; a deleted widget is dropped
                // from it in onDeleted.
                if (watchVariables && !widget.variables.isNullOrEmpty()) {
                    watchVariables(context, appWidgetId, widget.variables)
                }
            }.setErrorHandler {
                // Failures are only logged, and updateAppWidget is not called, so the widget keeps
                // its previous views.
                Log.e(TAG, it.message, it)
            }
        }

        /**
         * Tells DaemonService which variables (comma-separated symbols) the widget shows, so it
         * redraws the widget when they change; no variables stops the watching.
         */
        private fun watchVariables(context: Context, appWidgetId: Int, variables: String?) {
            val intent = Intent(context, DaemonService::class.java).apply {
                // The action carries the package prefix, like the one tested in onReceive.
                action = DaemonService.variableAction.withPackagePrefix(context)
                putExtra("extra_widget_id", appWidgetId)
                // For example, "a,b" sends action 1 with that list, while null or "" sends 0.
                putExtra("extra_action", if (variables.isNullOrEmpty()) 0 else 1)
                putExtra("extra_variables", variables)
            }
            // Started as a foreground service, so it may be started from a broadcast while the app
            // is in the background; the service must then call startForeground promptly.
            ContextCompat.startForegroundService(context, intent)
        }

        /**
         * Draws the elements (already bound to their bitmaps) on a canvas of the entity's size.
         */
        @JvmStatic
        fun createBitmap(context: Context, entity: ElementWidgetEntity): Bitmap {
            // Draws with the entity's own managers as they are, without copyWithContext.
            return drawElements(context, entity, entity.getElements().map { it.elementManager })
        }

        /**
         * Like createBitmap, but first loads what the elements still miss (such as the pictures).
         */
        @JvmStatic
        fun createWidgetBitmap(context: Context, entity: ElementWidgetEntity): Bitmap {
            // Blurred or shadowed pictures are drawn from their blur cache.
            entity.pictureElements.forEach {
                // Picture elements without an image are skipped.
                val image = it.image ?: return@forEach
                // For example, blur 5 with no cache builds the cache, while blur 0 with shadow 0,
                // or an existing cache, skips it. A null blur or shadow counts as 0.
                if (it.blurCache == null && ((image.blur ?: 0) > 0 || (image.shadow ?: 0) > 0)) {
                    it.bindBlurAndShadow(context)
                }
            }
            // Each manager is copied with the given context and the copies are drawn, not the
            // entity's own managers.
            return drawElements(
                context, entity,
                entity.getElements().map { it.elementManager.copyWithContext(context) }
            )
        }

        /**
         * The backgrounds drawn at the widget's measured size (or the entity's size), or null when
         * the widget has no background.
         */
        @JvmStatic
        fun createBackgroundBitmap(context: Context, entity: ElementWidgetEntity): Bitmap? {
            val backgrounds = entity.elementBackgrounds
            // With no backgrounds the result is null and no bitmap is allocated.
            if (backgrounds.isEmpty()) return null
            val bitmap = Bitmap.createBitmap(
                entity.getBackgroundWidth(), entity.getBackgroundHeight(), Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(bitmap)
            val paint = Paint().apply { isAntiAlias = true }
            // Backgrounds are drawn at (0, 0) in list order, later ones over earlier ones, with a
            // null text paint.
            backgrounds.forEach {
                it.elementManager.copyWithContext(context)
                    .drawElement(context, canvas, null, paint, 0f, 0f)
            }
            return bitmap
        }

        private fun drawElements(
            context: Context,
            entity: ElementWidgetEntity,
            managers: List<ElementView.ElementManager>
        ): Bitmap {
            // coerceAtLeast(1) keeps Bitmap.createBitmap from throwing on a zero or negative size;
            // such a widget gets a 1×1 bitmap.
            val bitmap = Bitmap.createBitmap(
                entity.width.coerceAtLeast(1), entity.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(bitmap)
            val textPaint = TextPaint().apply { isAntiAlias = true }
            val picturePaint = Paint().apply { isAntiAlias = true }
            // The widget area starts at (offsetX, offsetY) of the editing canvas. The last argument
            // makes each manager keep its drawn bounds (getClipRect), where ElementWidgetUpdater
            // places the elements' tap targets.
            managers.forEach {
                it.drawElement(context, canvas, textPaint, picturePaint, entity.offsetX, entity.offsetY, true)
            }
            return bitmap
        }
    }
}
