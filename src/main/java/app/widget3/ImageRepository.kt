package app.widget3

import me.sysavan.widgetx.data.db.WidgetXDatabase
import o5.DatabaseBuilderHelper
import o5.DatabaseScope
import app.entity.WidgetImage

class ImageRepository : DaoBase() {
    /**
     * 新增或更新图片信息
     */
    fun insertImages(images: List<WidgetImage>) {
        // Each call opens its own database scope, and use closes it when the block ends, even if
        // the insert throws.
        DatabaseScope(DatabaseBuilderHelper.buildDatabase(WidgetXDatabase, "builder.build()") as WidgetXDatabase).use { scope ->
            scope.database.imageDao().insertImages(images)
        }
    }

    /**
     * 新增或更新图片信息
     */
    fun insertImage(image: WidgetImage) {
        DatabaseScope(DatabaseBuilderHelper.buildDatabase(WidgetXDatabase, "builder.build()") as WidgetXDatabase).use { scope ->
            scope.database.imageDao().insertImage(image)
        }
    }

    /**
     * 通过 md5 值查询图片信息
     */
    fun findImagesByMd5(md5: String): List<WidgetImage> =
        DatabaseScope(DatabaseBuilderHelper.buildDatabase(WidgetXDatabase, "builder.build()") as WidgetXDatabase).use { scope ->
            scope.database.imageDao().findImagesByMd5(md5)
        }

    /**
     * 新增或更新图片信息
     */
    fun saveImage(image: WidgetImage): Any =
        DatabaseScope(DatabaseBuilderHelper.buildDatabase(WidgetXDatabase, "builder.build()") as WidgetXDatabase).use { scope ->
            scope.database.imageDao().upsertImage(image)
        }

    /**
     * 删除图片
     */
    fun deleteImage(image: WidgetImage) {
        DatabaseScope(DatabaseBuilderHelper.buildDatabase(WidgetXDatabase, "builder.build()") as WidgetXDatabase).use { scope ->
            scope.database.imageDao().deleteImage(image)
        }
    }
}
