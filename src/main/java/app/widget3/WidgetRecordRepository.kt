/*
 * Reads and writes GifWidgetEntity records keyed by AppWidgetId and links each one to a
 * WidgetImage stored separately under imageId. Every public method builds a WidgetXDatabase inside
 * its own DatabaseScope, and use closes that scope on return. Lookups load the records first and
 * then their images, writing each match into the record's image field. Saving runs in one
 * transaction: the image first, so its id can go on the record, then the record, then the action
 * through the inherited ActionStore helpers.
 */
package app.widget3

import app.util.booleanToInt
import app.util.serializeAction
import me.sysavan.widgetx.data.db.WidgetXDatabase
import app.db.build
import app.db.DatabaseScope
import app.entity.GifWidgetEntity
import app.entity.WidgetAction
import app.entity.WidgetImage

class WidgetRecordRepository : ActionStore() {

    /**
     * 通过 AppWidgetId 查找对应的记录，找到后会删除该记录
     */
    fun findRecordById(appWidgetId: Int): GifWidgetEntity? =
        DatabaseScope(build(WidgetXDatabase)).use { scope ->
            scope.database.gifWidgetDao().getGifWidgetByAppWidgetId(appWidgetId)?.also {
                // The row just read is deleted but still returned, so the caller gets the removed
                // record, or null when nothing matched and nothing was deleted.
                scope.database.gifWidgetDao().deleteGifWidget(it)
            }
        }

    /**
     * 删除小组件记录
     */
    fun deleteRecord(record: GifWidgetEntity?) {
        // A null record returns without building a database or opening a scope.
        if (record != null) {
            DatabaseScope(build(WidgetXDatabase)).use { scope ->
                scope.database.gifWidgetDao().deleteGifWidget(record)
            }
        }
    }

    /**
     * 通过 AppWidgetId 查询小组件记录
     * 但不关联 Image 表
     */
    fun getRecordById(appWidgetId: Int): GifWidgetEntity? =
        DatabaseScope(build(WidgetXDatabase)).use { scope ->
            scope.database.gifWidgetDao().getGifWidgetByAppWidgetId(appWidgetId)
        }

    /**
     * 通过 AppWidgetId 获取小组件记录，如果存在，则获取关联的图片信息
     */
    fun findRecordWithImage(appWidgetId: Int): GifWidgetEntity? =
        DatabaseScope(build(WidgetXDatabase)).use { scope ->
            val db = scope.database
            db.gifWidgetDao().getGifWidgetByAppWidgetId(appWidgetId)?.also {
                // The image is queried only when imageId is set.
                it.imageId?.let { imageId -> it.image = db.imageDao().getImageById(imageId) }
            }
        }

    /**
     * 获取小组件记录列表和它们关联的图片信息
     * @param deleted 是否查询已删除的记录，null = 无论是否删除，0 = 未删除的记录，1 = 已删除的记录
     */
    fun listRecords(deleted: Int? = null): List<GifWidgetEntity> =
        DatabaseScope(build(WidgetXDatabase)).use { scope ->
            val db = scope.database
            // Every row is loaded and then filtered in memory, and a null deleted is compared as
            // false.booleanToInt(). With deleted = null every row passes. Images for all kept rows
            // come from one getImagesByIds call. A row whose imageId is null or matches no image
            // gets image set to null.
            db.gifWidgetDao().getAllGifWidgets()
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
     * 通过图片的 MD5 值查询图片，然后再查询关联的小组件记录
     */
    fun listRecordsByMd5(md5: String): List<GifWidgetEntity> =
        DatabaseScope(build(WidgetXDatabase)).use { scope ->
            val db = scope.database
            // Each image with this md5 needs a non-null id, or the !! throws. The ids form the key
            // set for a single widget query, and each returned widget gets the image under its
            // imageId.
            db.gifWidgetDao().let { dao ->
                db.imageDao().getImagesByMd5(md5).map { image ->
                    image.id!! to image
                }.toMap().let { imageIdMap ->
                    dao.getGifWidgetsByImageIds(imageIdMap.keys)
                        .onEach { widget ->
                            widget.image = imageIdMap[widget.imageId]
                        }
                }
            }
        }

    /**
     * 获取指定类型的小组件记录和它们关联的图片信息
     */
    fun listRecordsByTypes(types: List<Int>): List<GifWidgetEntity> =
        DatabaseScope(build(WidgetXDatabase)).use { scope ->
            val db = scope.database
            // The play-type filter runs in the query, and no deleted filter is applied here.
            val records = db.gifWidgetDao().getGifWidgetsByPlayTypes(types)
            val imageIds = records.mapNotNull { it.imageId }
            val imageMap = db.imageDao().getImagesByIds(imageIds)
                .associateBy { it.id }
            for (record in records) {
                record.image = imageMap[record.imageId]
            }
            records
        }

    /**
     * 开启事务保存或者更新小组件记录和 WidgetImage 数据
     */
    fun saveRecordInTransaction(
        image: WidgetImage,
        widget: GifWidgetEntity,
        action: WidgetAction?
    ) {
        DatabaseScope(build(WidgetXDatabase)).use { scope ->
            val db = scope.database
            // The image, record and action writes all run inside this one runInTransaction block.
            // The scope closes only after the block returns.
            db.runInTransaction {
                saveWidgetRecordV2(this@WidgetRecordRepository, db, image, widget, action)
            }
        }
    }

    companion object {
        private fun saveWidgetRecordV2(
            helper: ActionStore,
            db: WidgetXDatabase,
            image: WidgetImage,
            widget: GifWidgetEntity,
            action: WidgetAction?
        ) {
            // The image goes first because the id it returns must be on the widget before the
            // widget row is written.
            val imageId = helper.saveImage(db, image)
            widget.imageId = imageId
            widget.action = action?.clearCopy().serializeAction()
            // A widget with no id is inserted and the insert result is used as the record id. An
            // existing widget is updated and keeps its own id, so the early return can fire only
            // when the insert yields null, and then the action is skipped.
            db.gifWidgetDao().let { dao ->
                val recordId = if (widget.id == null) {
                    dao.insertGifWidget(widget)
                } else {
                    dao.updateGifWidget(widget)
                    widget.id
                }
                // 没有记录 ID 时不保存动作
                if (recordId == null) {
                    return
                }
            }
            // This runs even when action is null, and the null is passed on as it is.
            helper.saveAction(db, action)
        }
    }
}
