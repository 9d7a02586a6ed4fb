package me.sysavan.widgetx

import android.app.Application
import android.os.Handler
import account.AccountManager
import analytics.AnalyticsTracker
import analytics.SessionCallbacks
import app.net.ApiManager
import image.ImageLoader
import lifecycle.ActivityCallbacks
import me.sysavan.widgetx.data.db.WidgetXDatabase
import n1.c_2
import p1.b_2
import app.prefs.PrefsStore
import app.util.Logger

open class WidgetXApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        ApiManager.init(this)
        WidgetXDatabase.prepare(this)
        PrefsStore.init(this)
        AnalyticsTracker.initTracker(this)
        Logger.initLogFile(this)
        ImageLoader.init(this)
        registerActivityLifecycleCallbacks(SessionCallbacks)
        registerActivityLifecycleCallbacks(ActivityCallbacks)

        // Account refresh runs once the main looper handles this message, which is after every
        // initializer above has finished.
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
        // After the first successful call, later calls do nothing. If the call below throws, the
        // flag stays false and the next call retries.
        if (initialized) {
            return
        }
        c_2.d(c_2.f().d(b_2.f(this)))
        initialized = true
    }
}
