/*
 * Writes and looks up WidgetImage rows. Each method builds a WidgetXDatabase, opens its own
 * DatabaseScope, makes one imageDao call and lets use close the scope before returning, so no
 * connection is kept between calls.
 */
package app.widget3

import me.sysavan.widgetx.data.db.WidgetXDatabase
import app.db.build
import app.db.DatabaseScope
import app.entity.WidgetImage

/**
 * The single-argument saveImage hands the scope's database to the inherited ActionStore
 * saveImage(db, image) and returns that result unchanged as Any.
 */
class ImageRepository : ActionStore() {
    /**
     * 新增或更新图片信息
     */
    fun insertImages(images: List<WidgetImage>) {
        DatabaseScope(build(WidgetXDatabase)).use { scope ->
            scope.database.imageDao().insertImages(images)
        }
    }

    /**
     * 新增或更新图片信息
     */
    fun insertImage(image: WidgetImage) {
        DatabaseScope(build(WidgetXDatabase)).use { scope ->
            scope.database.imageDao().insertImage(image)
        }
    }

    /**
     * 通过 md5 值查询图片信息
     */
    fun findImagesByMd5(md5: String): List<WidgetImage> =
        DatabaseScope(build(WidgetXDatabase)).use { scope ->
            scope.database.imageDao().getImagesByMd5(md5)
        }

    /**
     * 新增或更新图片信息
     */
    fun saveImage(image: WidgetImage): Any =
        DatabaseScope(build(WidgetXDatabase)).use { scope ->
            saveImage(scope.database, image)
        }

    /**
     * 删除图片
     */
    fun deleteImage(image: WidgetImage) {
        DatabaseScope(build(WidgetXDatabase)).use { scope ->
            scope.database.imageDao().deleteImage(image)
        }
    }
}
