/*
 * Declares Room queries over the FakeIconWidgetEntity table, whose rows map to the FakeIconWidget2
 * class: lookups by image ids or appWidgetId, plus insert, update and delete.
 */
package app.widget.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import app.entity.FakeIconWidget2

@Dao
interface FakeIconWidgetDao {
    @Query("select * from FakeIconWidgetEntity")
    fun getAllFakeIconWidgets(): List<FakeIconWidget2>

    @Query("select * from FakeIconWidgetEntity where imageId in (:imageIds)")
    fun getFakeIconWidgetsByImageIds(imageIds: Collection<Long>): List<FakeIconWidget2>

    @Query("select * from FakeIconWidgetEntity where appWidgetId = :widgetId")
    fun getFakeIconWidgetByAppWidgetId(widgetId: Int): FakeIconWidget2?

    @Delete
    fun deleteFakeIconWidget(entity: FakeIconWidget2)

    @Update
    fun updateFakeIconWidget(entity: FakeIconWidget2)

    @Insert
    fun insertFakeIconWidget(entity: FakeIconWidget2): Long
}
