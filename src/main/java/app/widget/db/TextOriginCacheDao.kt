/*
 * Declares Room queries for cached TextOriginCache rows, grouped by originId and flagged as used
 * or not. Supports paging through one origin's entries, counting them, and deleting them together.
 */
package app.widget.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import app.entity.TextOriginCache

@Dao
interface TextOriginCacheDao {
    @Query("select * from TextOriginCache")
    fun getAllTextOriginCaches(): List<TextOriginCache>

    @Query("select * from TextOriginCache where originId = :originId order by used asc ,createTime desc limit :offset,:size")
    fun getTextOriginCachesPage(originId: Long, offset: Int, size: Int): List<TextOriginCache>

    @Query("select count(*) from TextOriginCache where originId = :originId and used = :used")
    fun countTextOriginCaches(originId: Long, used: Boolean): Int

    @Query("delete from TextOriginCache where originId = :originId")
    fun deleteTextOriginCaches(originId: Long)

    @Insert
    fun insertTextOriginCache(textOrigin: TextOriginCache): Long

    @Update
    fun updateTextOriginCache(textOriginCache: TextOriginCache)
}
