/*
 * Declares Room queries for UserInfo rows, looked up by uniqueId, with insert, update and delete.
 */
package app.widget.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import app.entity.UserInfo

@Dao
interface UserInfoDao {
    @Delete
    fun deleteUserInfo(userInfo: UserInfo)

    @Insert
    fun insertUserInfo(userInfo: UserInfo): Long

    @Query("select * from UserInfo where uniqueId = :uniqueId")
    fun getUserInfoByUniqueId(uniqueId: String): UserInfo?

    @Update
    fun updateUserInfo(userInfo: UserInfo)
}
