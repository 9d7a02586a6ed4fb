/*
 * Sets up the app-wide services in onCreate, then posts an account refresh that runs after
 * onCreate returns. Pinyin setup is left to ensureInitialized, which does it at most once per
 * process.
 */
package me.sysavan.widgetx

import android.app.Application
import android.os.Handler
import app.account.AccountManager
import app.analytics.UmengAnalytics as AnalyticsTracker
import app.analytics.SessionCallbacks
import app.net.ApiManager
import app.io.ImageLoader
import app.analytics.ActivityCallbacks
import me.sysavan.widgetx.data.db.WidgetXDatabase
import com.github.promeg.pinyinhelper.Pinyin
import com.github.promeg.tinypinyin.lexicons.java.cncity.CnCityDict
import app.prefs.Preferences as PrefsStore
import app.util.Logger

open class WidgetXApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        ApiManager.init(this)
        WidgetXDatabase.initialize(this)
        PrefsStore.init(this)
        AnalyticsTracker.initTracker(this)
        Logger.initLogFile(this)
        ImageLoader.init(this)
        registerActivityLifecycleCallbacks(SessionCallbacks)
        registerActivityLifecycleCallbacks(ActivityCallbacks)

        // This is posted to the main looper, so the refresh runs only after onCreate and the setup
        // above have finished.
        Handler().post { runDelayedInit() }
    }

    /**
     * 延迟执行初始化
     */
    private fun runDelayedInit() {
        AccountManager.refreshAccount(this@WidgetXApplication)
    }


    private var initialized = false

    /**
     * 确保 Application 一定初始化
     */
    fun ensureInitialized() {
        if (initialized) {
            return
        }
        Pinyin.init(Pinyin.newConfig().with(CnCityDict.getInstance()))
        // The flag is set only after Pinyin.init returns, so if that call throws, the next call
        // tries again.
        initialized = true
    }
}
