/*
 * Reads and writes widget actions, each method opening its own database scope that use closes on
 * return, so no connection is held between calls. Reads can be grouped by type, filtered by a
 * positive type, or taken whole. Saves choose insert or update by whether an id is set.
 */
package app.widget3

import app.entity.WidgetAction
import me.sysavan.widgetx.data.db.WidgetXDatabase
import app.db.build
import app.db.DatabaseScope

/**
 * Action数据访问对象
 * 负责Action相关的数据库操作
 */
class ActionDao : DaoBase() {
    // 获取各类型的 Action，通过 key 来区分
    fun getActionsGroupedByType(): Map<Int, ArrayList<WidgetAction>> {
        val actions = hashMapOf<Int, ArrayList<WidgetAction>>()

        DatabaseScope(
            build(WidgetXDatabase)
        ).use {
            it.database.actionDao().getAllActions().forEach { widgetAction ->
                if (actions[widgetAction.type ?: 0].isNullOrEmpty()) {
                    actions[widgetAction.type ?: 0] = arrayListOf()
                }
                actions[widgetAction.type ?: 0]?.add(widgetAction)
            }
        }
        return actions
    }

    fun getActionsByType(type: Int): List<WidgetAction> {
        var actions: List<WidgetAction> = emptyList()
        DatabaseScope(
            build(WidgetXDatabase)
        ).use {
            val xDatabase = it.database
            xDatabase.runInTransaction {
                val dao = xDatabase.actionDao()
                // Any type of 0 or below, such as the -1 passed by getAllActions, returns every
                // action unfiltered.
                actions = if (type > 0) {
                    dao.getActionsByType(type)
                } else {
                    dao.getAllActions()
                }
            }
        }
        return actions
    }

    fun getAllActions(): List<WidgetAction> {
        return getActionsByType(-1)
    }

    fun saveAction(action: WidgetAction) {
        DatabaseScope(
            build(WidgetXDatabase)
        ).use {
            val dao = it.database.actionDao()
            // A null id marks an unsaved row. This method does not copy any generated id back into
            // action.
            if (action.id == null) {
                dao.insertAction(action)
            } else {
                dao.updateAction(action)
            }
        }
    }

    fun deleteAction(action: WidgetAction) {
        DatabaseScope(
            build(WidgetXDatabase)
        ).use {
            it.database.actionDao().deleteAction(action)
        }
    }
}
