/*
 * Acts as the app's main screen: on launch it either hands off to the welcome screen or shows
 * MainFragment and runs the startup tasks. Those tasks stay off until the policy preference is
 * false, and onAgree runs them again. The startup tasks check for the automatic dialog, queue the
 * text-origin and user-flag workers at most once a day each, look for update info and open the
 * guide. Most of this is posted to the main Handler, so it runs after onCreate. EventBus
 * registration lasts only from onResume to onPause, and an upgrade event in that window re-reads
 * the cached update info.
 */
package me.sysavan.widgetx

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import app.account.AccountManager
import app.net.ApiManager
import async.SimpleAsync
import app.event.EventBusHelper
import app.event.AppUpgradeEvent as EventMessage
import me.sysavan.base.BaseActivity
import me.sysavan.widgetx.service.worker.FetchUserFlagsWorker
import me.sysavan.widgetx.service.worker.SyncTextOriginWorker
import me.sysavan.widgetx.ui.MainFragment
import me.sysavan.widgetx.ui.common.GuideIndexActivity
import me.sysavan.widgetx.ui.common.fragments.AutomaticDialogFragment
import me.sysavan.widgetx.ui.common.fragments.PolicyDialogFragment
import me.sysavan.widgetx.ui.common.fragments.UpgradeDialogFragment
import me.sysavan.widgetx.ui.welcome.WelcomeActivity
import app.model.UpgradeModel
import com.google.gson.JsonSyntaxException
import app.pay.PayManagerFactory
import app.prefs.getBoolean
import app.prefs.getInt
import app.prefs.getLong
import app.prefs.getString
import org.greenrobot.eventbus.Subscribe
import com.google.gson.Gson
import app.util.OrientationHelper
import app.util.UpdateCheckTask
import app.util.VersionMigrator
import app.util.showToastText
import java.util.concurrent.TimeUnit

class MainActivity : BaseActivity(), PolicyDialogFragment.Callback {

    /**
     * Each listener gets every result, whatever its request code, and all of them run before the
     * superclass handles it; nothing here removes entries.
     */
    val activityResultListeners = ArrayList<(requestCode: Int, resultCode: Int, data: Intent?) -> Unit>()

    override fun onDisagree() {
        finish()
    }

    override fun onAgree() {
        runStartupTasks()
    }

    override fun finish() {
        // onDisagree also ends up here; when the preference is true, the task is dropped from the
        // recents list as well.
        if (getBoolean("dont_shown_in_recent_task", false)) {
            finishAndRemoveTask()
        } else {
            super.finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        activityResultListeners.forEach {
            it(requestCode, resultCode, data)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        OrientationHelper.lockPortrait(this)
        // The flag defaults to true, so until false is stored every launch hands off to
        // WelcomeActivity. super.finish() skips the recents handling in finish(), and the early
        // return means no layout or startup tasks.
        if (getBoolean("welcome_activity", true)) {
            WelcomeActivity.start(this)
            super.finish()
            return
        }
        // 检查版本升级
        VersionMigrator.checkVersionUpgrade(this)
        setContentView(R.layout.activity_contrainer)
        showFragment(MainFragment::class.java)

        runStartupTasks()
    }

    @Subscribe
    fun onEvent(e: EventMessage) {
        checkAppUpdate()
    }

    override fun onPause() {
        super.onPause()
        EventBusHelper.unregister(this)
    }

    override fun onResume() {
        super.onResume()
        EventBusHelper.register(this)

        // The callback shows its toast on the UI thread and is skipped once the activity is
        // finishing.
        PayManagerFactory.create().subscribe(this) {
            if (!isFinishing) {
                runOnUiThread {
                    showToastText(this@MainActivity, getString(R.string.resume_subscription))
                }
            }
        }
    }

    /**
     * 启动后台任务
     */
    fun runStartupTasks() {
        // 如果没同意政策，就不运行以下任务
        if (getBoolean("policy_dialog", true)) {
            // A missing policy_dialog value counts as true, so the tasks stay off until false is
            // stored.
            return
        }
        checkAutomaticDialog()
        postSyncTextOrigin()
        scheduleFetchUserFlags(false)
        postUpdateCheck()
        showGuideIndexIfNeeded()
    }

    /**
     * 检查 `autolaunch` 弹窗
     */
    fun checkAutomaticDialog() {
        if (AccountManager.findUser(this) == null) {
            return
        }
        // Bit 0x80 of the stored int turns the prompt off locally: 0x81 returns here, while 0x01
        // goes on to ask ApiManager about flag 128.
        val legacyFlags = getInt("automatic", 0)
        val launchNeverPrompt = legacyFlags and 0x80 != 0

        if (launchNeverPrompt) {
            return
        }

        SimpleAsync(this) {
            ApiManager.hasLegacyFlag(128)
        }.postResultSafely {
            // Only a true result shows the dialog; errors are dropped without any message.
            if (it == true) {
                AutomaticDialogFragment.newInstance().show(supportFragmentManager, null)
            }
        }.setErrorHandler {
            // do nothing
        }
    }

    /**
     * 立即查找 app 更新信息
     */
    fun postUpdateCheck() {
        // Handler() binds to the calling thread's looper, so the check runs after the current
        // message, such as onCreate, has finished.
        Handler().post { checkUpdateAndFetch() }
    }

    /**
     * 查找 app 更新中缓存的信息
     */
    fun checkAppUpdate() {
        val string = getString("app_update_info", null)
                ?: // 没有新版本信息
                return
        val ignoredVersion = getLong("app_version_ignore", 0)
        val version = try {
            Gson().fromJson(string, UpgradeModel::class.java).version
        } catch (e: JsonSyntaxException) {
            e.printStackTrace()
            return
        }
        // An ignored version of 0, the default, lets any positive version through; with 120
        // stored, version 121 shows the dialog and 120 does not.
        if (ignoredVersion < version) {
            UpgradeDialogFragment.newInstance(string).show(supportFragmentManager, null)
        }
    }

    /**
     * 查找 app 更新信息
     */
    private fun MainActivity.checkUpdateAndFetch() {
        // 查找已缓存的新版本信息
        checkAppUpdate()
        // 查找新版本
        val task = UpdateCheckTask(this)
        task.execute()
    }

    /**
     * 立即查找自定义文本来源信息
     */
    fun postSyncTextOrigin() {
        Handler().post { enqueueSyncTextOrigin() }
    }

    /**
     * 入队同步自定义文本来源工作
     */
    private fun MainActivity.enqueueSyncTextOrigin() {
        val lastRequestTime = getLong("sync_text_origin_time", 0)

        // 24 * 3600 * 1000 = 86,400,000 ms, one day. This method only reads the timestamp, so a
        // stored 0 always lets the work through.
        if (System.currentTimeMillis() - lastRequestTime < 24 * 3600 * 1000) {
            return
        }

        // The request is queued with a ten-second initial delay; each call that passes the time
        // check adds a new request.
        val workRequest = OneTimeWorkRequest.Builder(SyncTextOriginWorker::class.java)
                .setInitialDelay(10, TimeUnit.SECONDS)
                .build()

        WorkManager.getInstance(this).enqueue(workRequest)
    }

    /**
     * 立即安排获取用户标记任务
     */
    fun scheduleFetchUserFlags(force: Boolean) {
        // Login is checked before posting; force only skips the daily window in
        // enqueueFetchUserFlags.
        if (!AccountManager.isLoggedIn()) {
            return
        }
        Handler().post { enqueueFetchUserFlags(force) }
    }

    /**
     * 入队获取用户标记的工作
     */
    private fun MainActivity.enqueueFetchUserFlags(force: Boolean) {
        val lastRequestTime = getLong("flags_fetch_time", 0)

        if (!force && System.currentTimeMillis() - lastRequestTime < 24 * 3600 * 1000) {
            return
        }

        val workRequest = OneTimeWorkRequest.Builder(FetchUserFlagsWorker::class.java)
                .setInitialDelay(10, TimeUnit.SECONDS)
                .build()

        WorkManager.getInstance(this).enqueue(workRequest)
    }

    /**
     * 如果需要的话，显示引导页
     */
    fun showGuideIndexIfNeeded() {
        // This method never clears the flag, so each startup run opens the guide while the flag
        // stays true.
        val shouldShowGuideIndex = getBoolean("show_guide_index", true)
        if (shouldShowGuideIndex) {
            GuideIndexActivity.start(this)
        }
    }

    /**
     * Holds views found by findViewCached. Nulls are not stored, so a missing id is searched again
     * on each call, and stale views stay until clearViews.
     */
    val viewCache = mutableMapOf<Int, View>()

    override fun clearViews() {
        viewCache.clear()
    }

    override fun findViewCached(id: Int): View? {
        return viewCache[id] ?: findViewById<View>(id)?.also {
            viewCache[id] = it
        }
    }
}
