/*
 * Refreshes the stored pro profile in the background. handleAction invokes success from both the
 * result and the error handler, so the caller is notified either way.
 */
package app.widget

import android.content.Context
import android.os.BaseBundle
import app.account.AccountManager
import app.entity.UserInfo
import app.net.ApiManager
import async.SimpleAsync

class ProStatusHandler(
    private val context: Context
) : WidgetHandler {
    override fun onCreate() {
        // ignore
    }

    override fun onAttach(context: Context) {
        // ignore
    }

    override fun handleAction(
        data: BaseBundle,
        success: () -> Unit
    ) {
        SimpleAsync(context, ProStatusLoader)
            .postResultSafely {
                success.invoke()
            }.setErrorHandler {
                success.invoke()
            }
    }

    private object ProStatusLoader : () -> UserInfo? {
        override fun invoke(): UserInfo? {
            // Before the server call, a cached profile whose expireTime is missing (read as 0) or
            // already past loses its pro flag and is saved. A failed fetch therefore leaves it
            // non-pro.
            AccountManager.loadProfile()?.also { old ->
                if ((old.expireTime ?: 0) < System.currentTimeMillis()) {
                    //过期时清除本地的pro状态
                    old.proType = false
                    AccountManager.saveProfile(old)
                }
            }

            // A fetched profile replaces the stored one. A null response keeps the local copy and
            // returns null.
            ApiManager.getUserProfile()?.let {
                AccountManager.saveProfile(it)
                return it
            }

            return null
        }
    }
}
