package me.sysavan.widgetx.widget.multiblock

import app.entity.MultiBlockWidgetEntity

/**
 * Consumes deletion results, and the only thing it does with the entity is read its id.
 */
object IdCheckConsumer : (MultiBlockWidgetEntity) -> Unit {
    override fun invoke(p1: MultiBlockWidgetEntity) {
        checkId(p1)
    }

    // Only reads the id; entities without one are skipped.
    fun checkId(item: MultiBlockWidgetEntity) {
        item.id ?: return
    }
}
