/*
 * Declares Room queries for WidgetActionMap rows, which link an appWidgetId to actions. Mappings
 * can be read, inserted or deleted one at a time, in batches, or for a whole app widget.
 */
package app.widget.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import app.entity.WidgetActionMap

@Dao
interface WidgetActionMapDao {
    @Query("select * from WidgetActionMap")
    fun getAllWidgetActionMaps(): List<WidgetActionMap>

    @Query("delete from WidgetActionMap where appWidgetId = :appWidgetId")
    fun deleteWidgetActionMapsByAppWidgetId(appWidgetId: Int)

    @Insert
    fun insertWidgetActionMaps(maps: List<WidgetActionMap>)

    @Query("select * from WidgetActionMap where appWidgetId = :appWidgetId")
    fun getWidgetActionMapsByAppWidgetId(appWidgetId: Int): List<WidgetActionMap>

    @Delete
    fun deleteWidgetActionMap(map: WidgetActionMap)

    @Insert
    fun insertWidgetActionMap(map: WidgetActionMap)

    @Delete
    fun deleteWidgetActionMaps(maps: List<WidgetActionMap>)
}
