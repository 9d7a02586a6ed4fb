/*
 * Declares Room queries for WidgetAction rows in the Action table: lookups by id, id list or type,
 * plus insert, update and delete by entity or by id. Room generates the implementation, and every
 * method here is synchronous.
 */
package app.widget.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import app.entity.WidgetAction

@Dao
interface ActionDao {
    @Query("select * from `Action`")
    fun getAllActions(): List<WidgetAction>

    @Query("select * from `Action` where id = :id")
    fun getActionById(id: Long): WidgetAction?


    @Query("delete from  `Action` where id = :actionId ")
    fun deleteActionById(actionId: Long)


    @Query("select * from `Action` where id in (:ids)")
    fun getActionsByIds(ids: List<Long>): List<WidgetAction>

    @Insert
    fun insertAction(action: WidgetAction): Long

    @Delete
    fun deleteAction(action: WidgetAction)

    @Update
    fun updateAction(action: WidgetAction)

    @Query("select * from `Action` where type = :type")
    fun getActionsByType(type: Int): List<WidgetAction>
}
