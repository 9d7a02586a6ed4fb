/*
 * Persists user records, opening a database scope per call. The lookup is the exception and builds
 * its database from a Context via WidgetXDatabase.createDatabase. saveUser upserts by unique id
 * and leaves the row id in user in both cases.
 */
package app.widget3

import android.content.Context
import app.entity.UserInfo
import me.sysavan.widgetx.data.db.WidgetXDatabase
import app.db.build
import app.db.DatabaseScope

/**
 * 用户数据访问对象
 * 负责所有与用户相关的数据库操作
 */
class UserDao {
    fun saveUser(user: UserInfo) {
        DatabaseScope(
            build(WidgetXDatabase)
        ).use { scope ->
            val userInfoDao = scope.database.userInfoDao()
            // A user with no unique id is skipped: return@use leaves only the scope block, and
            // nothing is saved.
            val userInfo = userInfoDao.getUserInfoByUniqueId(user.uniqueId ?: return@use)
            if (userInfo == null) {
                user.id = userInfoDao.insertUserInfo(user)
            } else {
                // Copying the stored id makes the update hit the existing row.
                user.id = userInfo.id
                userInfoDao.updateUserInfo(user)
            }
        }
    }

    fun insertUser(user: UserInfo) {
        DatabaseScope(
            build(WidgetXDatabase)
        ).use {
            it.database.userInfoDao().insertUserInfo(user)
        }
    }

    fun getUserByUniqueId(userId: String, context: Context): UserInfo? {
        return WidgetXDatabase.createDatabase(context).use {
            it.database.userInfoDao().getUserInfoByUniqueId(userId)
        }
    }

    fun updateUser(user: UserInfo) {
        DatabaseScope(
            build(WidgetXDatabase)
        ).use {
            it.database.userInfoDao().updateUserInfo(user)
        }
    }
}
