/*
 * Persists widget actions and images through the DAOs of a passed-in WidgetXDatabase. Each action
 * is stored twice: as its own row through saveAction, and as a serialized copy in a map row keyed
 * by app widget id and part index. loadActions reads those map rows back, so calling clearActions
 * and then saveAction for each part replaces a widget's action set.
 */
package app.widget3

import app.entity.WidgetAction
import app.entity.WidgetActionMap
import app.entity.WidgetImage
import app.util.parseAction
import app.util.serializeAction
import me.sysavan.widgetx.data.db.WidgetXDatabase

abstract class ActionStore : DaoBase() {

    fun clearActions(xDatabase: WidgetXDatabase, appWidgetId: Int) {
        xDatabase.widgetActionMapDao().deleteWidgetActionMapsByAppWidgetId(appWidgetId)
    }

    fun loadActions(xDatabase: WidgetXDatabase, appWidgetId: Int): Map<Int, WidgetAction> {
        // Rows whose text fails to parse are dropped, and if two rows share a partIndex, toMap
        // keeps the later one.
        return xDatabase.widgetActionMapDao().getWidgetActionMapsByAppWidgetId(appWidgetId).mapNotNull {
            it.action.parseAction()?.let { action -> it.partIndex to action }
        }.toMap()
    }

    fun saveAction(xDatabase: WidgetXDatabase, action: WidgetAction?) {
        // A null action, or one whose needSave is false or null, writes nothing.
        if (action?.needSave != true) return
        val dao = xDatabase.actionDao()
        if (action.id == null) {
            dao.insertAction(action)
        } else {
            dao.updateAction(action)
        }
    }

    fun saveAction(
        xDatabase: WidgetXDatabase,
        action: WidgetAction,
        appWidgetId: Int,
        partIndex: Int = 0
    ) {
        saveAction(xDatabase, action)
        WidgetActionMap(
            action = action.clearCopy().serializeAction(),
            appWidgetId = appWidgetId,
            partIndex = partIndex
        ).run {
            xDatabase.widgetActionMapDao().insertWidgetActionMap(this)
        }
    }

    fun saveImage(xDatabase: WidgetXDatabase, image: WidgetImage): Long {
        val dao = xDatabase.imageDao()
        if (image.id == null) {
            // The generated id is written back into image, so a later save of the same object
            // updates instead of inserting.
            image.id = dao.insertImage(image)
        } else {
            dao.updateImage(image)
        }
        return image.id!!
    }

}
