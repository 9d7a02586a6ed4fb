/*
 * Room access to image widget rows: inserts return the new row id, updates and deletes match by
 * primary key, and reads go by app widget id or by a set of image ids.
 */
package app.widget.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import app.entity.ImageWidgetEntity

@Dao
interface ImageWidgetDao {
    @Insert
    fun insert(imageWidget: ImageWidgetEntity): Long

    @Update
    fun update(imageWidget: ImageWidgetEntity)

    @Query("select * from ImageWidgetEntity")
    fun getAll(): List<ImageWidgetEntity>

    /**
     * Returns null when no row has this widget id.
     */
    @Query("select * from ImageWidgetEntity where appWidgetId = :widgetId")
    fun getByWidgetId(widgetId: Int): ImageWidgetEntity?

    @Query("select * from ImageWidgetEntity where imageId in(:imageIds)")
    fun getByImageIds(imageIds: Collection<Long>): List<ImageWidgetEntity>

    @Delete
    fun delete(imageWidget: ImageWidgetEntity)
}
