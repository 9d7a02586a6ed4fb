/*
 * Declares Room queries for ElementBackground rows, which are reachable both by the image they use
 * (imageId) and by the widget they belong to (widgetId). Updates and deletes work in single or
 * batch form. Room generates the implementation.
 */
package app.widget.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import app.entity.ElementBackground

@Dao
interface ElementBackgroundDao {
    @Query("select * from ElementBackground where imageId in (:imageIds)")
    fun getBackgroundsByImageIds(imageIds: Collection<Long>): List<ElementBackground>

    @Delete
    fun deleteBackgrounds(backgrounds: List<ElementBackground>)

    @Query("select * from ElementBackground where widgetId = :widgetId")
    fun getBackgroundsByWidgetId(widgetId: Long): List<ElementBackground>

    @Query("select * from ElementBackground where widgetId in (:widgetIds)")
    fun getBackgroundsByWidgetIds(widgetIds: List<Long>): List<ElementBackground>

    @Update
    fun updateBackgrounds(backgrounds: Collection<ElementBackground>)

    @Update
    fun updateBackground(background: ElementBackground)

    @Insert
    fun insertBackground(entity: ElementBackground): Long

    @Delete
    fun deleteBackground(background: ElementBackground)
}
