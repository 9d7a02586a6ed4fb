/*
 * Declares Room queries for CarouselWidgetEntity rows, found by row id or by the Int appWidgetId,
 * plus insert, update and delete. Room generates the implementation.
 */
package app.widget.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import app.entity.CarouselWidgetEntity

@Dao
interface CarouselWidgetDao {
    @Query("select * from CarouselWidgetEntity")
    fun getAllCarouselWidgets(): List<CarouselWidgetEntity>

    @Query("select * from CarouselWidgetEntity where appWidgetId = :widgetId")
    fun getCarouselWidgetByAppWidgetId(widgetId: Int): CarouselWidgetEntity?

    @Query("select * from CarouselWidgetEntity where id in (:widgetIds)")
    fun getCarouselWidgetsByIds(widgetIds: Collection<Long>): List<CarouselWidgetEntity>

    @Delete
    fun deleteCarouselWidget(entity: CarouselWidgetEntity)

    @Insert
    fun insertCarouselWidget(entity: CarouselWidgetEntity): Long

    @Update
    fun updateCarouselWidget(entity: CarouselWidgetEntity)
}
