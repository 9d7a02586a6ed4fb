/*
 * Declares Room queries for ElementWidgetEntity rows, found by row id, id list, temp flag or
 * appWidgetId, plus insert, update and delete. Room generates the implementation.
 */
package app.widget.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import app.entity.ElementWidgetEntity

@Dao
interface ElementWidgetDao {
    @Query("select * from ElementWidgetEntity")
    fun getAllElementWidgets(): List<ElementWidgetEntity>

    @Query("select * from ElementWidgetEntity where id = :id limit 0,1")
    fun getElementWidgetById(id: Long): ElementWidgetEntity?

    @Query("select * from ElementWidgetEntity where id in (:widgetIds)")
    fun getElementWidgetsByIds(widgetIds: List<Long>): List<ElementWidgetEntity>

    @Query("select * from ElementWidgetEntity where `temp` = :temp")
    fun getElementWidgetsByTemp(temp: Int): List<ElementWidgetEntity>

    @Update
    fun updateElementWidget(entity: ElementWidgetEntity)

    @Delete
    fun deleteElementWidget(entity: ElementWidgetEntity)

    @Query("select * from ElementWidgetEntity where appWidgetId = :appWidgetId")
    fun getElementWidgetByAppWidgetId(appWidgetId: Int): ElementWidgetEntity?

    @Insert
    fun insertElementWidget(entity: ElementWidgetEntity): Long
}
