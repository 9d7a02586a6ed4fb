/*
 * Reads and writes image widgets and their images, opening a database through DatabaseScope for
 * each call and closing it when use ends. Readers take widgets from the image widget DAO and
 * attach the matching image from the image DAO, with one batch query when loading lists.
 * saveImageWidget writes the image before the widget row, inside runInTransaction, so the row
 * carries the new image id.
 */
package app.widget3

import app.util.booleanToInt
import app.util.serializeAction
import app.entity.ImageWidgetEntity
import app.entity.WidgetAction
import app.entity.WidgetImage
import me.sysavan.widgetx.data.db.WidgetXDatabase
import app.db.DatabaseScope
import app.db.build

class WidgetStore : ActionStore() {
    fun deleteImageWidget(appWidgetId: Int): ImageWidgetEntity? {
        var deletedWidget: ImageWidgetEntity? = null
        // Lookup and delete share one transaction; returns the deleted entity, or null when no
        // widget has this id.
        DatabaseScope(build(WidgetXDatabase)).use { db ->
            val database = db.database
            database.runInTransaction {
                database.imageWidgetDao().let { dao ->
                    deletedWidget = dao.getByWidgetId(appWidgetId)?.also { e ->
                        // 删除entity
                        dao.delete(e)
                    }
                }
            }
        }
        return deletedWidget
    }

    fun getImageWidgetWithImage(appWidgetId: Int) = DatabaseScope(build(WidgetXDatabase)).use {
            val database = it.database
            val image = database.imageWidgetDao().getByWidgetId(appWidgetId)
            // A widget with no imageId comes back with its image left as it was.
            image?.imageId?.let { imageId ->
                image.image = database.imageDao().getImageById(imageId)
            }
            image

    }

    fun removeImageWidget(widget: ImageWidgetEntity) = DatabaseScope(build(WidgetXDatabase)).use { db ->
        val database = db.database
        database.runInTransaction {
            database.imageWidgetDao().delete(widget)
        }
    }

    fun getOriginImages() = DatabaseScope(build(WidgetXDatabase)).use {
        // Keeps only images whose originPath is set.
        it.database.imageDao().getAllImages().filter {
            it.originPath != null
        }
    }

    fun getImageWidget(appWidgetId: Int) = DatabaseScope(build(WidgetXDatabase)).use {
        it.database.imageWidgetDao().getByWidgetId(appWidgetId)
    }

    fun getImageWidgets(deleted: Int? = null) = DatabaseScope(build(WidgetXDatabase)).use { db ->
        val database = db.database
        (deleted?.let {
            // Rows with a null deleted count as booleanToInt(false), so asking for
            // booleanToInt(false) keeps both null and false rows; a null argument keeps every row.
            database.imageWidgetDao().getAll().filter {
                (it.deleted ?: booleanToInt(false)) == deleted
            }
        } ?: database.imageWidgetDao().getAll()).also {
            // All referenced images come from one query keyed by id; a widget whose image is not
            // found gets null.
            val images = database.imageDao().getImagesByIds(it.mapNotNull { it.imageId }).associateBy { it.id }
            it.forEach {
                it.image = images[it.imageId]
            }
        }
    }

    fun getImageWidgetsByMd5(
        md5: String
    ) = DatabaseScope(build(WidgetXDatabase)).use { db ->
        val database = db.database
        // Images with this md5 are keyed by id so that every widget using any of them comes back
        // from one query.
        val images = database.imageDao().getImagesByMd5(md5).associateBy { it.id!! }
        val widgets = database.imageWidgetDao().getByImageIds(images.keys)
        widgets.forEach {
            it.image = images[it.imageId]
        }
        widgets
    }
    
    fun saveImageWidget(
        action: WidgetAction?,
        image: WidgetImage,
        widget: ImageWidgetEntity
    ) = DatabaseScope(build(WidgetXDatabase)).use { db ->
        val database = db.database
        database.runInTransaction {
            // The image is saved first so the widget row is written with its id.
            widget.imageId = saveImage(database, image)
            widget.action = action?.clearCopy().serializeAction()
            database.imageWidgetDao().apply {
                // A null id means a new row; otherwise the existing row is updated in place.
                if (widget.id == null) {
                    insert(widget)
                } else {
                    update(widget)
                    widget.id!!
                }
            }
            saveAction(database, action)
        }
    }

    /**
     * Updates only the widget row, outside a transaction, leaving image and action untouched.
     */
    fun updateImageWidget(widget: ImageWidgetEntity) = DatabaseScope(build(WidgetXDatabase)).use {
        it.database.imageWidgetDao().update(widget)
    }
}
