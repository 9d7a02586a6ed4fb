/*
 * Runs a background AsyncTask that checks for a newer app version at most once per 24 hours,
 * tracked through check_update_time. It fetches the upgrade record from ApiClient and compares it
 * with the installed version code and with any record saved under app_update_info. When the server
 * is ahead, it saves the record as JSON and posts an AppUpgradeEvent. The result is false when
 * throttled, when the fetch or the context is missing, when the changelog or download is empty, or
 * when the saved record is not older.
 */
package app.util

import android.content.Context
import android.os.AsyncTask
import android.os.Build
import android.text.TextUtils
import app.event.AppUpgradeEvent
import app.event.EventBusHelper
import com.google.gson.Gson
import app.model.UpgradeModel
import app.net.ApiClient
import app.prefs.getLong
import app.prefs.getString
import app.prefs.putLong2
import app.prefs.putString2
import java.lang.ref.WeakReference

class UpdateCheckTask(context: Context) :
    AsyncTask<Void, Void, Boolean>() {

    companion object {
        const val UPDATE_URL =
            "https://updates.example/api/res/upgrade/check/kitebrowser"
    }

    /**
     * Held weakly, so a context that has been collected ends the check with false.
     */
    @JvmField
    val contextRef = WeakReference(context)

    override fun doInBackground(vararg voids: Void?): Boolean {
        val lastCheck = getLong("check_update_time", 0)
        if (System.currentTimeMillis() - lastCheck < 1000 * 60 * 60 * 24) {
            return false
        }
        // The time is stored before the request, so a failed fetch still waits a full day.
        putLong2("check_update_time", System.currentTimeMillis())
        val upgrade = ApiClient().checkUpgrade() ?: return false
        var result = true
        try {
            if (!isCancelled) {
                val serverVersion = upgrade.version
                val ctx = contextRef.get() ?: return false
                val pm = ctx.packageManager
                val packageInfo = pm.getPackageInfo(ctx.packageName, 1)
                var localVersion = packageInfo.versionCode.toLong()
                val intro = upgrade.changelog
                val download = upgrade.download
                if (TextUtils.isEmpty(intro) || TextUtils.isEmpty(download)) {
                    result = false
                } else if (Build.VERSION.SDK_INT >= 28) {
                    localVersion = packageInfo.longVersionCode
                }

                val lastUpgrade = getString("app_update_info", null)
                val gson = Gson()
                if (!lastUpgrade.isNullOrEmpty()) {
                    val model = gson.fromJson(lastUpgrade, UpgradeModel::class.java)
                    // A saved record at or above the server version stops the same upgrade being
                    // announced twice.
                    if (model.version >= upgrade.version) {
                        result = false
                    }
                }
                if (serverVersion > localVersion && result) {
                    putString2("app_update_info", gson.toJson(upgrade))
                    EventBusHelper.post(AppUpgradeEvent())
                }
            }
        } catch (e: Exception) {
            // Exceptions are printed, and the result set so far is returned.
            e.printStackTrace()
        }
        return result
    }

}
