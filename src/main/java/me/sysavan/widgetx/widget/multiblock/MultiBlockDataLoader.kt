package me.sysavan.widgetx.widget.multiblock

import app.entity.MultiBlockWidgetEntity
import app.widget3.WidgetWithActionsStore

/**
 * Called on deletion, and uses deleteMultiBlockWidget rather than a read.
 */
class MultiBlockDataLoader(private val widgetId: Int) : () -> MultiBlockWidgetEntity? {
    override fun invoke(): MultiBlockWidgetEntity? {
        return WidgetWithActionsStore().deleteMultiBlockWidget(widgetId)
    }
}
