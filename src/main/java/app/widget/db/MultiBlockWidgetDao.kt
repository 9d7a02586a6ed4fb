/*
 * Room access to multi-block widget rows: insert gives the new row id, update and delete match by
 * primary key, and reads return all rows, the rows for a set of image ids, or one row by app
 * widget id.
 */
package app.widget.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import app.entity.MultiBlockWidgetEntity

@Dao
interface MultiBlockWidgetDao {
    @Insert
    fun insert(widget: MultiBlockWidgetEntity): Long

    @Update
    fun update(widget: MultiBlockWidgetEntity)

    @Delete
    fun delete(widget: MultiBlockWidgetEntity)

    @Query("select * from MultiBlockWidgetEntity")
    fun getAll(): List<MultiBlockWidgetEntity>

    @Query("select * from MultiBlockWidgetEntity where imageId in (:imageIds)")
    fun getByImageIds(imageIds: Collection<Long>): List<MultiBlockWidgetEntity>

    /**
     * Null when no row has this widget id.
     */
    @Query("select * from MultiBlockWidgetEntity where appWidgetId = :widgetId")
    fun getByWidgetId(widgetId: Int): MultiBlockWidgetEntity?
}
