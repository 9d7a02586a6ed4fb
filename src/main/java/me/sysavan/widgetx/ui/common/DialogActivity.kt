/*
 * Shows one dialog fragment chosen by a tag passed in the starting intent. start puts the tag
 * under TAG_NAME and adds FLAG_ACTIVITY_NEW_TASK. onCreate reads the tag, asks
 * createFragmentForTag for a matching fragment and shows it, finishing at once when the tag is
 * missing or unmatched. The CommonDialogFragment instances are built lazily on first use, once per
 * activity instance. Each of them finishes the activity from both its positive button and its
 * dismiss listener.
 */
package me.sysavan.widgetx.ui.common

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.DialogFragment
import app.notification.NotificationAccess
import me.sysavan.base.BaseActivity
import me.sysavan.base.common.CommonDialogFragment
import me.sysavan.widgetx.R
import me.sysavan.widgetx.ui.common.fragments.AdjustWidgetFragment
import me.sysavan.widgetx.ui.common.fragments.DefaultMusicPackageFragment
import me.sysavan.widgetx.ui.common.fragments.ElementWidgetMeasureFragment
import app.prefs.putBoolean2 as putBoolean
import app.util.OrientationHelper

class DialogActivity : BaseActivity() {

    /**
     * The tags listed here are the values createFragmentForTag accepts. TAG_NAME has the same text
     * as CommonActivity's key but is a separate constant.
     */
    companion object LAUNCHER {

        const val TAG_NAME = "tag_name"

        /**
         * 守护进程对话框的tag
         */
        const val DAEMON = "daemon"

        const val LOGIN_AUTOMATIC = "login_automatic"

        /**
         * 调整组件
         */
        const val ADJUST_WIDGET = "adjust_widget"

        /**
         * 测量元素
         */
        const val MEASURE_ELEMENT = "measure_element"

        const val SHOW_PREV = "show_prev"

        /**
         * 通知权限
         */
        const val NOTIFICATION_PERMISSION = "notification_permission"
        /**
         * 默认music包
         */
        const val DEFAULT_MUSIC_PACKAGE = "default_music_package"

        /**
         * 启动并显示指定tag的对话框
         */
        fun start(context: Context, tag: String) {
            // FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity, such as a service or
            // application context, start this activity.
            val intent = Intent(context, DialogActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.putExtra(TAG_NAME, tag)
            context.startActivity(intent)
        }
    }

    /**
     * Unlike the dialogs below, this activity sets no positive or dismiss listener of its own on
     * this fragment.
     */
    private val defaultMusicPackage by lazy { DefaultMusicPackageFragment.newInstance() }
    val notificationPermissionDialog by lazy {
        CommonDialogFragment.newInstance().apply {
            setMessage(this@DialogActivity.getString(R.string.request_notification_permission))
            setPositiveText(this@DialogActivity.getString(R.string.to_setting))
            // Opens the settings screen given by NotificationAccess.settingsIntent, then finishes
            // this activity right after starting it.
            setPositiveListener { dialog, which ->
                this@DialogActivity.startActivity(NotificationAccess.settingsIntent())
                finish()
            }
            setDismissListener {
                finish()
            }
        }
    }

    private val daemonDialog by lazy {
        CommonDialogFragment.newInstance().apply {
            setTitle(this@DialogActivity.getString(R.string.daemon))
            setMessage(this@DialogActivity.getString(R.string.daemon_dialog_message))
            setPositiveText(this@DialogActivity.getString(R.string.i_know))
            setPositiveListener { dialog, which ->
                finish()
            }
            setDismissListener {
                finish()
            }
        }
    }

    val automaticLoginDialog by lazy {
        CommonDialogFragment.newInstance().apply {
            setTitle(this@DialogActivity.getString(R.string.automatic_dialog_title))
            setMessage(this@DialogActivity.getString(R.string.automatic_dialog_message))
            setPositiveText(this@DialogActivity.getString(R.string.i_know))
            setPositiveListener { dialog, which ->
                finish()
            }
            setDismissListener {
                finish()
            }
        }
    }

    val showPrevDialog by lazy {
        CommonDialogFragment.newInstance().apply {
            setMessage(this@DialogActivity.getString(R.string.show_prev_tip_message))
            setPositiveText(this@DialogActivity.getString(R.string.i_know))
            // Only the positive button stores false under is_first_exec_show_prev, through the
            // aliased putBoolean2 helper. Closing the dialog any other way just finishes without
            // storing it.
            setPositiveListener { dialog, which ->
                putBoolean("is_first_exec_show_prev", false)
                finish()
            }
            setDismissListener {
                finish()
            }
        }
    }

    private val viewCache = mutableMapOf<Int, View>()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Passing 0 for both animations removes the opening transition; this call comes before
        // super.onCreate.
        overridePendingTransition(0, 0)
        super.onCreate(savedInstanceState)
        OrientationHelper.unlockOrientation(this)

        // getStringExtra gives null when no tag extra was sent, and the activity then closes
        // without showing anything.
        val tag = intent.getStringExtra(TAG_NAME)
        if (tag == null) {
            finish()
            return
        }

        val dialog = createFragmentForTag(tag)?.also {
            // The tag doubles as the fragment manager tag for the shown dialog.
            it.show(supportFragmentManager, tag)
        }

        // An unknown tag leaves dialog null; finishing here keeps an empty activity from staying
        // open.
        if (dialog == null) {
            finish()
        }
    }

    /**
     * 根据tag创建对话框
     */
    private fun createFragmentForTag(tag: String): DialogFragment? {
        return when (tag) {
            SHOW_PREV -> showPrevDialog
            // 守护进程
            DAEMON -> daemonDialog
            MEASURE_ELEMENT -> {
                // A missing extra_widget_id reaches the fragment as -1.
                val widgetId = intent.getIntExtra("extra_widget_id", -1)
                ElementWidgetMeasureFragment.newInstance(widgetId)
            }
            ADJUST_WIDGET -> {
                val widgetId = intent.getIntExtra("extra_widget_id", -1)
                // widget_type is passed on as null when the intent lacks it.
                AdjustWidgetFragment.newInstance(widgetId, intent.getStringExtra("widget_type"))
            }
            LOGIN_AUTOMATIC -> automaticLoginDialog
            // 默认music对话框
            DEFAULT_MUSIC_PACKAGE -> defaultMusicPackage
            NOTIFICATION_PERMISSION -> notificationPermissionDialog
            else -> null
        }
    }

    override fun clearViews() {
        viewCache.clear()
    }

    /**
     * Works the same way as in CommonActivity: a null lookup returns null without storing
     * anything, so only found views are kept until clearViews.
     */
    override fun findViewCached(id: Int): View? {
        return viewCache.getOrPut(id) { findViewById(id) ?: return null }
    }
}
