/*
 * Declares Room queries for GifWidgetEntity rows: all rows, rows by image ids or play types, one
 * row by appWidgetId, plus insert, update and delete.
 */
package app.widget.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import app.entity.GifWidgetEntity

@Dao
interface GifWidgetDao {
    @Query("select * from GifWidgetEntity")
    fun getAllGifWidgets(): List<GifWidgetEntity>

    @Query("select * from GifWidgetEntity where imageId in (:imageIds)")
    fun getGifWidgetsByImageIds(imageIds: Collection<Long>): List<GifWidgetEntity>

    @Query("select * from GifWidgetEntity where appWidgetId = :widgetId")
    fun getGifWidgetByAppWidgetId(widgetId: Int): GifWidgetEntity?

    @Query("select * from GifWidgetEntity where playType in (:playTypes)")
    fun getGifWidgetsByPlayTypes(playTypes: Collection<Int>): List<GifWidgetEntity>

    @Insert
    fun insertGifWidget(entity: GifWidgetEntity): Long

    @Update
    fun updateGifWidget(entity: GifWidgetEntity)

    @Delete
    fun deleteGifWidget(entity: GifWidgetEntity)
}
