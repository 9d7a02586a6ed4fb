/*
 * Declares Room queries for TextOrigin rows: read all, insert singly or in batch, update and
 * delete.
 */
package app.widget.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import app.entity.TextOrigin

@Dao
interface TextOriginDao {
    @Query("select * from TextOrigin")
    fun getAllTextOrigins(): List<TextOrigin>

    @Update
    fun updateTextOrigin(textOrigin: TextOrigin)

    @Insert
    fun insertTextOrigins(textOrigins: List<TextOrigin>)

    @Insert
    fun insertTextOrigin(textOrigin: TextOrigin): Long

    @Delete
    fun deleteTextOrigin(textOrigin: TextOrigin)
}
