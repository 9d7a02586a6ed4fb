/*
 * Both methods load the row through WidgetRepository2 by id and do nothing when no row matches.
 * cancelDelete writes the row back with deleted set from booleanToInt(false).
 */
package me.sysavan.widgetx.data.widget

import app.util.booleanToInt
import app.widget3.WidgetRepository2

/**
 * Settles an element widget that was only marked deleted (ElementWidget.onDeleted): delete removes
 * it with its elements, cancelDelete clears the mark. widgetId is the row id.
 */
class WidgetDeleter {

    private val repository = WidgetRepository2()

    fun delete(widgetId: Long) {
        repository.findWidgetById(widgetId)?.let { repository.removeWidget(it) }
    }

    fun cancelDelete(widgetId: Long) {
        repository.findWidgetById(widgetId)?.let {
            it.deleted = booleanToInt(false)
            repository.updateWidget(it)
        }
    }
}
