package app.widget.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import app.entity.FakeIconWidgetEntity

@Dao
interface FakeIconWidgetDao {
    @Query("select * from FakeIconWidgetEntity")
    fun getAllFakeIconWidgets(): List<FakeIconWidgetEntity>

    /**
     * Finds widgets showing any of the given images. An empty collection returns none.
     */
    @Query("select * from FakeIconWidgetEntity where imageId in (:imageIds)")
    fun getFakeIconWidgetsByImageIds(imageIds: Collection<Long>): List<FakeIconWidgetEntity>

    /**
     * Looks up by appWidgetId rather than row id. Returns null when absent.
     */
    @Query("select * from FakeIconWidgetEntity where appWidgetId = :widgetId")
    fun getFakeIconWidgetByAppWidgetId(widgetId: Int): FakeIconWidgetEntity?

    @Delete
    fun deleteFakeIconWidget(entity: FakeIconWidgetEntity)

    @Update
    fun updateFakeIconWidget(entity: FakeIconWidgetEntity)

    @Insert
    fun insertFakeIconWidget(entity: FakeIconWidgetEntity): Long
}
