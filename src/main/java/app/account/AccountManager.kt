/*
 * Tracks the signed-in account through two preference keys, a user row and an in-memory copy of
 * that row. The login and save paths write the uniqueId and the row, and every save also replaces
 * the cached user; logout removes both keys and the cache. Reads go through getUserInfo, which
 * trusts the stored uniqueId first, then the cache, then the database, and fills the cache on a
 * hit. refresh fetches the profile on a SimpleAsync worker and routes it back through
 * saveUserInfo, so the table and cache stay in step.
 */
package app.account

import android.content.Context
import app.entity.UserInfo
import app.net.ApiManager
import app.prefs.Preferences
import app.prefs.getString
import app.prefs.putString2
import app.prefs.remove2
import app.util.Logger
import app.widget.WidgetRefresher
import app.widget3.UserDao
import async.SimpleAsync

/**
 * The logged-in account. The server token is stored under "user_token" (callers store it after a
 * successful login), the user's uniqueId under "last_user", and the user itself in the UserInfo
 * table. The saving members touch the database and must run off the main thread; the reading ones
 * may run on it.
 */
object AccountManager {
    private const val KEY_EXTERNAL_ID = "external_id"

    @Volatile
    private var currentUser: UserInfo? = null

    val instance: AccountManager
        get() = this

    /**
     * True while both a token and the user's uniqueId are stored.
     */
    val isLoggedIn: Boolean
        get() = Preferences.userToken.getString(null) != null &&
                Preferences.lastUser.getString(null) != null

    /**
     * The property getter already compiles to isLoggedIn() on the JVM, so this function needs
     * another JVM name to avoid a clash.
     */
    @JvmName("checkLoggedIn")
    fun isLoggedIn(): Boolean = isLoggedIn

    fun isLoggedOut(): Boolean = !isLoggedIn

    fun saveUniqueId(uniqueId: String) {
        Preferences.lastUser.putString2(uniqueId)
    }

    /** Keeps the publisher id the cloud server gave this account. */
    fun setExternalId(externalId: String) {
        KEY_EXTERNAL_ID.putString2(externalId)
    }

    /**
     * Inserts or updates the user (matched by uniqueId) and makes it the current user.
     */
    fun saveUserInfo(userInfo: UserInfo) {
        UserDao().saveUser(userInfo)
        currentUser = userInfo
    }

    fun saveUser(userInfo: UserInfo) = saveUserInfo(userInfo)

    fun saveProfile(userInfo: UserInfo) = saveUserInfo(userInfo)

    fun saveUserProfile(userInfo: UserInfo) = saveUserInfo(userInfo)

    fun updateUser(userInfo: UserInfo) = saveUserInfo(userInfo)

    fun updateUserInfo(userInfo: UserInfo) = saveUserInfo(userInfo)

    /** Stores the user's uniqueId and the user, so the account counts as logged in. */
    fun login(context: Context, userInfo: UserInfo) {
        // A null uniqueId writes nothing, so lastUser keeps whatever value it had before.
        userInfo.uniqueId?.let { saveUniqueId(it) }
        saveUserInfo(userInfo)
    }

    /** Forgets the token and the current user; the stored row stays in the database. */
    fun logout() {
        Preferences.userToken.remove2()
        Preferences.lastUser.remove2()
        currentUser = null
    }

    /**
     * The stored user whose uniqueId is saved, or null when there is none.
     */
    fun getUserInfo(context: Context): UserInfo? {
        // The stored key decides who is current: with no uniqueId the result is null, even if a
        // user is still cached.
        val uniqueId = Preferences.lastUser.getString(null) ?: return null
        // The cache counts only when it belongs to that uniqueId, so once another account's id is
        // saved, the old cached user is skipped.
        currentUser?.takeIf { it.uniqueId == uniqueId }?.let { return it }
        // The cache is set only when the database finds a row; a miss returns null and leaves the
        // old cache in place.
        return UserDao().getUserByUniqueId(uniqueId, context)?.also { currentUser = it }
    }

    fun findUser(context: Context): UserInfo? = getUserInfo(context)

    fun getCurrentUser(context: Context): UserInfo? = getUserInfo(context)

    fun loadProfile(): UserInfo? = getUserInfo(Preferences.context)

    fun currentUserInfo(): UserInfo? = getUserInfo(Preferences.context)

    fun getAccountName(): String? = currentUserInfo()?.username

    fun refreshAccount(context: Context) = refresh(context, false)

    /**
     * Fetches the user from the server in the background and saves it; does nothing while logged
     * out. Every call fetches, forced or not.
     */
    fun refresh(context: Context, @Suppress("UNUSED_PARAMETER") force: Boolean) {
        if (!isLoggedIn) return
        SimpleAsync(context) {
            // A null profile saves nothing, so the stored user stays as it was.
            ApiManager.getUserProfile()?.let { saveUserInfo(it) }
        }.apply {
            setErrorHandler { Logger.error(AccountManager::class.java, it.message, it) }
        }.start()
    }

    /** Refreshes the account when userId is the logged-in user's uniqueId. */
    fun refreshUser(userId: String) {
        if (userId == Preferences.lastUser.getString(null)) {
            refresh(Preferences.context, true)
        }
    }

    /** Redraws the GIF widgets, as the daemon does when it starts. */
    fun refreshWidgets(context: Context) {
        WidgetRefresher(context).refreshIfDue()
    }
}
