/*
 * Declares Room queries for ShapeElement rows, which live in the SimpleShapeElement table and are
 * grouped by widgetId. Inserts, updates and deletes come in single and batch forms.
 */
package app.widget.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import app.entity.ShapeElement

@Dao
interface ShapeElementDao {
    @Update
    fun updateShapeElements(shapeElements: List<ShapeElement>)

    @Delete
    fun deleteShapeElement(shapeElement: ShapeElement)

    @Delete
    fun deleteShapeElements(shapeElements: List<ShapeElement>)

    @Query("select * from SimpleShapeElement where widgetId = :widgetId")
    fun getShapeElementsByWidgetId(widgetId: Long): List<ShapeElement>

    @Query("select * from SimpleShapeElement where widgetId in (:widgetIds)")
    fun getShapeElementsByWidgetIds(widgetIds: List<Long>): List<ShapeElement>

    @Insert
    fun insertShapeElement(entity: ShapeElement): Long

    @Update
    fun updateShapeElement(shapeElement: ShapeElement)
}
