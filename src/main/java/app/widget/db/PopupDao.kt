/*
 * Room access to popup rows: insert returns the new id, delete takes one row or a collection, and
 * reads return all popups or one by id, null when missing.
 */
package app.widget.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import app.entity.PopupEntity

@Dao
interface PopupDao {
    @Insert
    fun insert(popup: PopupEntity): Long

    @Delete
    fun delete(popups: Collection<PopupEntity>)

    @Delete
    fun delete(popup: PopupEntity)

    @Update
    fun update(popup: PopupEntity)

    @Query("select * from PopupEntity")
    fun getAll(): List<PopupEntity>

    @Query("select * from PopupEntity where id = :id")
    fun getById(id: Long): PopupEntity?

}
