package me.sysavan.widgetx.widget.multiblock

import app.entity.MultiBlockWidgetEntity
import app.widget3.WidgetWithActionsStore

/**
 * The update path reads with getMultiBlockWidgetWithDetails, while deletion goes through
 * MultiBlockDataLoader instead.
 */
class MultiBlockItemLoader(private val widgetId: Int) : () -> MultiBlockWidgetEntity? {
    override fun invoke(): MultiBlockWidgetEntity? {
        return WidgetWithActionsStore().getMultiBlockWidgetWithDetails(widgetId)
    }
}
