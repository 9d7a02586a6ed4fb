/*
 * Room access to the table that links images to widgets. Every read is sorted by the `order`
 * column, so callers get ids in that stored sequence. Links are added and removed one at a time,
 * or all links of a widget at once.
 */
package app.widget.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import app.entity.ImageWidgetMapEntity

@Dao
interface ImageWidgetMapDao {
    @Insert
    fun insert(map: ImageWidgetMapEntity)

    @Delete
    fun delete(map: ImageWidgetMapEntity)

    /**
     * `order` is quoted because it is an SQL keyword.
     */
    @Query("select * from ImageWidgetMap where imageId = :imageId  order by `order` asc")
    fun getByImageId(imageId: Long): List<ImageWidgetMapEntity>

    @Query("select * from ImageWidgetMap where widgetId = :widgetId  order by `order` asc")
    fun getByWidgetId(widgetId: Long): List<ImageWidgetMapEntity>

    @Query("select imageId from ImageWidgetMap where widgetId = :widgetId order by `order` asc")
    fun getImageIdsByWidgetId(widgetId: Long): List<Long>

    @Query("select widgetId from ImageWidgetMap where imageId = :imageId order by `order` asc")
    fun getWidgetIdsByImageId(imageId: Long): List<Long>

    @Query("select * from ImageWidgetMap where widgetId in (:widgetId) order by `order` asc")
    fun getByWidgetIds(widgetId: List<Long>): List<ImageWidgetMapEntity>

    /**
     * Removes every link of the widget; it does nothing when the widget has none.
     */
    @Query("delete from ImageWidgetMap where widgetId = :widgetId")
    fun deleteByWidgetId(widgetId: Long)

    @Query("select widgetId from ImageWidgetMap where imageId in (:imageId)  order by `order` asc")
    fun getWidgetIdsByImageIds(imageId: Collection<Long>): List<Long>
}
