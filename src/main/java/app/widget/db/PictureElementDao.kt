/*
 * Room access to picture elements, read by image ids, by one widget id or by several. Update and
 * delete come in single and list forms that match rows by primary key, and insert returns the new
 * row id.
 */
package app.widget.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import app.entity.PictureElement

@Dao
interface PictureElementDao {
    /**
     * An empty collection yields an empty list.
     */
    @Query("select * from PictureElement where imageId in (:imageIds)")
    fun getByImageIds(imageIds: Collection<Long>): List<PictureElement>

    @Insert
    fun insert(element: PictureElement): Long

    @Update
    fun update(element: PictureElement)

    @Delete
    fun delete(element: PictureElement)

    @Update
    fun update(elements: List<PictureElement>)

    @Delete
    fun delete(elements: List<PictureElement>)

    @Query("select * from PictureElement where widgetId = :widgetId")
    fun getByWidgetId(widgetId: Long): List<PictureElement>
    @Query("select * from PictureElement where widgetId in (:widgetIds)")
    fun getByWidgetIds(widgetIds: List<Long>): List<PictureElement>
}
