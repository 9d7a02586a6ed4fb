/*
 * Stores multi-block widgets, each with one image and a set of actions keyed by block, through a
 * database opened per call by DatabaseScope and closed when use ends. Reads attach the image
 * through imageId and the actions through loadActions on the appWidgetId. Saving writes the image,
 * then the widget row, then replaces every action for the appWidgetId, all in one
 * runInTransaction. deleteMultiBlockWidget clears the actions before removing the row.
 */
package app.widget3

import android.util.SparseArray
import app.entity.MultiBlockWidgetEntity
import app.entity.WidgetAction
import app.entity.WidgetImage
import app.util.booleanToInt
import me.sysavan.widgetx.data.db.WidgetXDatabase
import app.db.DatabaseScope
import app.db.build

class WidgetWithActionsStore : ActionStore() {
    fun deleteMultiBlockWidget(appWidgetId: Int): MultiBlockWidgetEntity? {
        // Actions are cleared before the row is deleted, with no enclosing transaction; when no
        // widget exists, nothing is cleared and null is returned.
        return DatabaseScope(build(WidgetXDatabase)).use { db ->
            db.database.let { database ->
                database.multiBlockWidgetDao().let { dao ->
                    dao.getByWidgetId(appWidgetId)
                        ?.also { w ->
                            // 删除action
                            clearActions(database, appWidgetId)
                            // 删除entity
                            dao.delete(w)
                        }
                }
            }
        }
    }

    fun removeMultiBlockWidget(widget: MultiBlockWidgetEntity?) {
        // A null widget opens no database; unlike deleteMultiBlockWidget, this leaves the stored
        // actions in place.
        widget?.let { w ->
            DatabaseScope(build(WidgetXDatabase)).use {
                it.database.multiBlockWidgetDao().delete(w)
            }
        }
    }

    fun getMultiBlockWidget(appWidgetId: Int) = DatabaseScope(build(WidgetXDatabase)).use {
        it.database.multiBlockWidgetDao().getByWidgetId(appWidgetId)
    }

    fun getMultiBlockWidgetWithDetails(appWidgetId: Int) = DatabaseScope(build(WidgetXDatabase)).use { db ->
        val database = db.database
        // Returns null when no widget has this id; otherwise it attaches the image, if imageId is
        // set, and the actions.
        database.multiBlockWidgetDao()
            .getByWidgetId(appWidgetId)
            ?.also { widget ->
            // 图片
            widget.imageId?.let { imageId ->
                widget.image = database.imageDao().getImageById(imageId)
            }
            // action
            widget.actions = loadActions(database, appWidgetId)
        }
    }

    fun getMultiBlockWidgets(deleted: Int? = null) = DatabaseScope(build(WidgetXDatabase)).use { db ->
        val database = db.database
        (deleted?.let {
            // Rows with a null deleted count as booleanToInt(false); a null argument keeps every
            // row.
            database.multiBlockWidgetDao().getAll().filter {
                (it.deleted ?: booleanToInt(false)) == deleted
            }
        } ?: database.multiBlockWidgetDao().getAll()).also {
            // 全部图片一起查
            val images = database.imageDao().getImagesByIds(it.mapNotNull { it.imageId }).associateBy { it.id }
            // 设置到widget里
            it.forEach { widget ->
                widget.image = images[widget.imageId]
                // Actions load one widget at a time, and a widget with a null appWidgetId keeps
                // whatever actions it already held.
                widget.appWidgetId?.let { appWidgetId ->
                    widget.actions = loadActions(database, appWidgetId)
                }
            }
        }
    }

    fun getMultiBlockWidgetsByMd5(
        md5: String
    ) = DatabaseScope(build(WidgetXDatabase)).use { db ->
        val database = db.database
        val dao = database.multiBlockWidgetDao()
        // Matching images are keyed by id so the widgets using any of them come back from a single
        // query.
        val images = database.imageDao().getImagesByMd5(md5).associateBy { it.id!! }
        val widgets = dao.getByImageIds(images.keys)
        widgets.forEach { widget ->
            widget.image = images[widget.imageId]
            widget.appWidgetId?.let { appWidgetId ->
                widget.actions = loadActions(database, appWidgetId)
            }
        }
        widgets
    }

    fun saveMultiBlockWidget(
        actions: SparseArray<WidgetAction>,
        image: WidgetImage,
        widget: MultiBlockWidgetEntity,
        appWidgetId: Int
    ) {
        DatabaseScope(build(WidgetXDatabase)).use { db ->
            val database = db.database
            database.runInTransaction {
                // The image is saved first so the inserted or updated row carries its id.
                widget.imageId = saveImage(database, image)
                database.multiBlockWidgetDao().apply {
                    if (widget.id != null) {
                        update(widget)
                        widget.id?.toLong()
                    } else {
                        insert(widget)
                    }
                }
                // Clearing first makes the stored set match actions exactly; an empty SparseArray
                // leaves no actions at all.
                clearActions(database, appWidgetId)
                // Each entry is saved under its key, so keys 0 and 2 give two saveAction calls, in
                // the ascending key order SparseArray indexes by.
                repeat(actions.size()) { i ->
                    saveAction(database, actions.valueAt(i), appWidgetId, actions.keyAt(i))
                }
            }
        }
    }
}
