/*
 * Room access to progress elements keyed by widget id, read for one widget or several, with single
 * and list forms of update and delete that match rows by primary key.
 */
package app.widget.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import app.entity.ProgressElement

@Dao
interface ProgressElementDao {
    @Query("select * from ProgressElement where widgetId = :widgetId")
    fun getByWidgetId(widgetId: Long): List<ProgressElement>

    @Query("select * from ProgressElement where widgetId in (:widgetIds)")
    fun getByWidgetIds(widgetIds: List<Long>): List<ProgressElement>


    /**
     * Returns the row id of the inserted element.
     */
    @Insert
    fun insert(progress: ProgressElement): Long
    @Update
    fun update(progress: ProgressElement)
    @Delete
    fun delete(progress: ProgressElement)

    @Delete
    fun delete(elements: List<ProgressElement>)

    @Update
    fun update(elements: List<ProgressElement>)

}
