/*
 * Stores FakeIconWidget2 records keyed by AppWidgetId and links each one to a WidgetImage through
 * imageId. Every public method builds a WidgetXDatabase in its own DatabaseScope, and use closes
 * that scope on return. Lookups read the widgets first, then fetch their images and write each one
 * into the widget's image field. Saving and removal each run inside runInTransaction, and image
 * and action writes go through the inherited ActionStore helpers.
 */
package app.widget3

import app.util.booleanToInt
import app.util.serializeAction
import me.sysavan.widgetx.data.db.WidgetXDatabase
import app.db.build
import app.db.DatabaseScope
import app.entity.FakeIconWidget2
import app.entity.WidgetAction
import app.entity.WidgetImage

class WidgetRepository3 : ActionStore() {

    /**
     * 通过 AppWidgetId 关联的 FakeIconWidget 记录
     */
    fun deleteWidgetById(appWidgetId: Int): FakeIconWidget2? =
        DatabaseScope(build(WidgetXDatabase)).use { scope ->
            scope.database.fakeIconWidgetDao().getFakeIconWidgetByAppWidgetId(appWidgetId)?.also {
                // The widget just read is deleted and returned, or null comes back when nothing
                // matched.
                scope.database.fakeIconWidgetDao().deleteFakeIconWidget(it)
            }
        }

    /**
     * 删除 FakeIconWidget
     */
    fun deleteWidget(widget: FakeIconWidget2?) {
        // A null widget returns without opening a scope.
        if (widget != null) {
            DatabaseScope(build(WidgetXDatabase)).use { scope ->
                scope.database.fakeIconWidgetDao().deleteFakeIconWidget(widget)
            }
        }
    }

    /**
     * 通过 AppWidgetId 关联的 FakeIconWidget 记录
     * 但不关联 Image 表
     */
    fun findWidgetWithoutImage(appWidgetId: Int): FakeIconWidget2? =
        DatabaseScope(build(WidgetXDatabase)).use { scope ->
            scope.database.fakeIconWidgetDao().getFakeIconWidgetByAppWidgetId(appWidgetId)
        }

    /**
     * 通过 AppWidgetId 获取 FakeIconWidget 记录，如果存在，则获取关联的图片信息
     */
    fun findWidgetWithImage(appWidgetId: Int): FakeIconWidget2? =
        DatabaseScope(build(WidgetXDatabase)).use { scope ->
            val db = scope.database
            db.fakeIconWidgetDao().getFakeIconWidgetByAppWidgetId(appWidgetId)?.also {
                // The image is fetched only when imageId is non-null, and otherwise the image
                // field is left as the DAO returned it.
                it.imageId?.let { imageId -> it.image = db.imageDao().getImageById(imageId) }
            }
        }

    /**
     * 获取 FakeIconWidget 列表和它们关联的图片信息
     * @param deleted 是否查询已删除的记录，null = 无论是否删除，0 = 未删除的记录，1 = 已删除的记录
     */
    fun listWidgets(deleted: Int? = null): List<FakeIconWidget2> =
        DatabaseScope(build(WidgetXDatabase)).use { scope ->
            val db = scope.database
            // Filtering happens in memory, and a null deleted counts as false.booleanToInt(). With
            // deleted = null nothing is dropped. Images come from one batch query, and a widget
            // with no imageId or no matching image gets image set to null.
            db.fakeIconWidgetDao().getAllFakeIconWidgets()
                .filter { deleted == null || deleted == (it.deleted ?: false.booleanToInt()) }
                .also { widgets ->
                    // 取出所有的图片ID
                    widgets.mapNotNull { fakeIconWidget -> fakeIconWidget.imageId }
                        .let { imageIds ->
                            db.imageDao().getImagesByIds(imageIds)
                        }
                        .map { image ->
                            image.id to image
                        }
                        .toMap()
                        .let { map ->
                            // 关联图片信息
                            for (widget in widgets) {
                                widget.image = map[widget.imageId]
                            }
                        }
                }
        }

    /**
     * 通过图片的 MD5 值查询图片，然后再查询关联的 FakeIconWidget
     */
    fun listWidgetsByMd5(md5: String): List<FakeIconWidget2> =
        DatabaseScope(build(WidgetXDatabase)).use { scope ->
            val db = scope.database
            // An image with a null id makes the !! throw. The collected ids become the key set for
            // a single widget query, and when no image matches, that set is empty.
            db.imageDao().getImagesByMd5(md5).map { image ->
                image.id!! to image
            }.toMap().let { imageIdMap ->
                db.fakeIconWidgetDao()
                    .getFakeIconWidgetsByImageIds(imageIdMap.keys)
                    .onEach { fakeIconWidget ->
                        fakeIconWidget.image = imageIdMap[fakeIconWidget.imageId]
                    }
            }
        }

    /**
     * 开启事务保存或者更新 FakeIconWidget 和 WidgetImage 数据
     */
    fun saveWidgetInTransaction(
        action: WidgetAction?,
        image: WidgetImage,
        widget: FakeIconWidget2
    ) {
        DatabaseScope(build(WidgetXDatabase)).use { scope ->
            val db = scope.database
            // The image, widget and action writes share this transaction block, and the scope
            // closes after it finishes.
            db.runInTransaction {
                saveWidgetRecord(this@WidgetRepository3, db, image, widget, action)
            }
        }
    }

    /**
     * 开启事务删除 FakeIconWidget
     */
    fun deleteWidgetInTransaction(widget: FakeIconWidget2) {
        DatabaseScope(build(WidgetXDatabase)).use { scope ->
            val db = scope.database
            db.runInTransaction {
                removeWidgetRecord(db, widget)
            }
        }
    }

    companion object {
        private fun saveWidgetRecord(
            helper: ActionStore,
            db: WidgetXDatabase,
            image: WidgetImage,
            widget: FakeIconWidget2,
            action: WidgetAction?
        ) {
            // The image is saved first so that its returned id is on the widget before the insert
            // or update.
            val imageId = helper.saveImage(db, image)
            widget.imageId = imageId
            widget.action = action?.clearCopy().serializeAction()
            // A null id means insert and a set id means update. The action is saved after either
            // branch, with no early return.
            val widgetId = if (widget.id == null) {
                db.fakeIconWidgetDao().insertFakeIconWidget(widget)
            } else {
                db.fakeIconWidgetDao().updateFakeIconWidget(widget)
                widget.id
            }
            helper.saveAction(db, action)
        }

        private fun removeWidgetRecord(db: WidgetXDatabase, widget: FakeIconWidget2) {
            // The widget is written as an update and the row stays in place, so the fields the
            // caller set before calling deleteWidgetInTransaction are what get stored.
            db.fakeIconWidgetDao().updateFakeIconWidget(widget)
        }
    }
}
