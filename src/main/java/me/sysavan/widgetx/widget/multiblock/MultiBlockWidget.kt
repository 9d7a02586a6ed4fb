/*
 * Home screen widget provider for multi-block grids. Each update loads the widget entity and hands
 * it to LayoutApplier, which draws the grid, while load errors go to ErrorLogConsumer. Each
 * deletion removes the stored entity through MultiBlockDataLoader and logs any failure against
 * this provider.
 */
package me.sysavan.widgetx.widget.multiblock

import android.appwidget.AppWidgetManager
import android.content.Context
import app.util.error
import async.SimpleAsync
import me.sysavan.widgetx.R
import me.sysavan.widgetx.widget.BaseWidget

open class MultiBlockWidget : BaseWidget() {
    override fun onDisabled(context: Context) = Unit

    override fun onEnabled(context: Context) = Unit

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        for (id in appWidgetIds) {
            // Deletion uses deleteMultiBlockWidget, and errors are logged against this widget.
            SimpleAsync(context, MultiBlockDataLoader(id))
                .postResultSafely(IdCheckConsumer)
                .setErrorHandler { e -> error(this@MultiBlockWidget, e.message, e) }
        }
        super.onDeleted(context, appWidgetIds)
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // The base provider's onUpdate runs before the per-widget refreshes are started.
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        for (id in appWidgetIds) {
            updateWidget(context, appWidgetManager, id)
        }
    }

    companion object {
        const val TAG = "LongPictureWidget"
        /**
         * Refreshes one widget by chaining MultiBlockItemLoader into LayoutApplier for the same
         * id, with ErrorLogConsumer as the error handler.
         */
        fun updateWidget(
            context: Context, appWidgetManager: AppWidgetManager,
            appWidgetId: Int
        ) {
            SimpleAsync(context, MultiBlockItemLoader(appWidgetId))
                .postResultSafely(LayoutApplier(context, appWidgetManager, appWidgetId))
                .setErrorHandler(ErrorLogConsumer)
        }

        // Falls back to the four-column layout for unsupported column counts.
        internal fun layoutForColumns(col: Int): Int {
            // Maps col to a layout resource: for example, 7 selects the seven-column layout, while
            // 0, 1 or 12 get the four-column one.
            return when (col) {
                2 -> R.layout.widget_multi_block_columns_2
                3 -> R.layout.widget_multi_block_columns_3
                4 -> R.layout.widget_multi_block_columns_4
                5 -> R.layout.widget_multi_block_columns_5
                6 -> R.layout.widget_multi_block_columns_6
                7 -> R.layout.widget_multi_block_columns_7
                8 -> R.layout.widget_multi_block_columns_8
                9 -> R.layout.widget_multi_block_columns_9
                else -> R.layout.widget_multi_block_columns_4
            }
        }
    }
}
