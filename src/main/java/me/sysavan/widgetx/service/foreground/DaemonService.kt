/*
 * Runs a foreground service that routes start intents to WidgetHandler objects cached by action
 * string. Each start posts the notification. Then getHandler builds or reuses the handler for the
 * intent's action and gives it the extras. When a handler reports completion it leaves the cache,
 * and a delayed check stops the service once the cache is empty. A receiver registered in onCreate
 * relays screen and battery broadcasts to cached handlers that implement WidgetLifecycle.
 * onDestroy calls onAttach on any handlers that remain, then unregisters that receiver.
 */
package me.sysavan.widgetx.service.foreground

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import me.sysavan.widgetx.R
import me.sysavan.widgetx.service.handler.PowerConnectedHandler
import me.sysavan.widgetx.service.handler.VariableHandler
import me.sysavan.widgetx.ui.common.DialogActivity
import app.notification.ChannelHelper.DaemonNotificationChannel
import app.util.PendingIntentHelper
import app.util.withPackagePrefix
import app.widget.GifWidgetController
import app.widget.WidgetDispatcher
import app.widget.WidgetHandler
import app.widget.WidgetLifecycle
import app.widget.WidgetRefresher

class DaemonService : Service() {

    companion object {

        /**
         * These are bare action names. getHandler matches them only after withPackagePrefix, so
         * senders must use the prefixed form.
         */
        const val playGifAction = "action_play_gif"
        const val gifPowerSaveAction = "action_gif_power_save"
        const val variableAction = "action_variable"
        const val powerReceiverAction = "action_power_receiver"
        const val userPresentGifAction = "action_user_present_gif"

        const val notificationId = 17305

    }

    /**
     * Intents that lack extras or an action are ignored. The completion callback removes the
     * handler under the same key getHandler stored it with, so the next intent for this action
     * builds a new one.
     */
    private fun handleIntent(intent: Intent) {
        val bundle = intent.extras ?: return
        val action = intent.action ?: return
        getHandler(action).handleAction(bundle) {
            // 结束后移除
            this.handlers.remove(action)?.onAttach(this)
            // 判断是否能停止后台
            postStopCheck()
        }
    }

    /**
     * 按 action 缓存的 Handler
     */
    private val handlers = hashMapOf<String, WidgetHandler>()

    /**
     * Only cached handlers that implement WidgetLifecycle are notified. Screen off maps to onStop,
     * battery okay to onResume and battery low to onPause.
     */
    private val screenReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                Intent.ACTION_SCREEN_OFF -> {
                    handlers.mapNotNull {
                        it.value as? WidgetLifecycle
                    }.forEach {
                        it.onStop()
                    }
                }
                // As in GifPlayService: the unlock (not the screen turning on) starts playback,
                // so the user-present GIFs play when the user is present.
                Intent.ACTION_SCREEN_ON -> {
                    handlers.mapNotNull {
                        it.value as? WidgetLifecycle
                    }.forEach {
                        it.onDestroy()
                    }
                }
                Intent.ACTION_USER_PRESENT -> {
                    handlers.mapNotNull {
                        it.value as? WidgetLifecycle
                    }.forEach {
                        it.onStart()
                    }
                }
                Intent.ACTION_BATTERY_OKAY -> {
                    handlers.mapNotNull {
                        it.value as? WidgetLifecycle
                    }.forEach {
                        it.onResume()
                    }
                }
                Intent.ACTION_BATTERY_LOW -> {
                    handlers.mapNotNull {
                        it.value as? WidgetLifecycle
                    }.forEach {
                        it.onPause()
                    }
                }
            }
        }
    }

    /**
     * 获取 Handler
     */
    private fun getHandler(key: String): WidgetHandler {
        // Each branch returns the cached handler, or else creates one, calls onCreate and stores
        // it under the key. WidgetDispatcher is a single shared object rather than a new instance,
        // so it is re-initialised with this service on each cache miss.
        return when (key) {
            playGifAction.withPackagePrefix(this) ->
                handlers[key] ?: WidgetDispatcher.apply {
                    init(this@DaemonService)
                    onCreate()
                    handlers[key] = this
                }
            gifPowerSaveAction.withPackagePrefix(this) ->
                handlers[key] ?: GifWidgetController(this@DaemonService).apply {
                    onCreate()
                    handlers[key] = this
                }
            variableAction.withPackagePrefix(this) ->
                handlers[key] ?: VariableHandler(this@DaemonService).apply {
                    onCreate()
                    handlers[key] = this
                }
            powerReceiverAction.withPackagePrefix(this) ->
                handlers[key] ?: PowerConnectedHandler(this@DaemonService).apply {
                    onCreate()
                    handlers[key] = this
                }
            userPresentGifAction.withPackagePrefix(this) -> {
                handlers[key] ?: WidgetRefresher(this@DaemonService).apply {
                    onCreate()
                    handlers[key] = this
                }
            }
            else -> {
                // Any action outside the five prefixed names ends here, and the exception
                // propagates out of onStartCommand.
                throw RuntimeException("can't find handler by key : $key")
            }
        }
    }

    private fun getContentIntent(): PendingIntent {
        return pendingIntent
    }

    /**
     * Created once on first use, with request code 0 and FLAG_UPDATE_CURRENT. It opens
     * DialogActivity in a new task with tag_name set to "daemon".
     */
    private val pendingIntent: PendingIntent by lazy {
        val intent = Intent(this, DialogActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            putExtra("tag_name", "daemon")
        }
        PendingIntentHelper.getActivityCompat(
            this,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    /**
     * Minimum priority, with no timestamp shown.
     */
    private fun createNotification(): Notification {
        return NotificationCompat.Builder(this, DaemonNotificationChannel.getChannelId(this))
            .setContentText(resources.getString(R.string.widget_daemon_notification_message)) // 内容
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentIntent(getContentIntent()) // 点击事件
            .setWhen(0L)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setShowWhen(false)
            .build()
    }

    /**
     * The 2000 ms delay on the main looper lets a start intent that arrives in the meantime cache
     * a new handler first. A quick follow-up action therefore keeps the service running.
     */
    private fun postStopCheck() {
        Handler(Looper.getMainLooper()).postDelayed({
            if (handlers.isEmpty()) {
                stopSelf()
            }
        }, 2000)
    }

    /**
     * DaemonService 服务无绑定
     */
    override fun onBind(intent: Intent?): IBinder? {
        throw UnsupportedOperationException()
    }

    /**
     * 服务创建回调
     */
    override fun onCreate() {
        super.onCreate()
        // Screen on and off broadcasts reach only receivers registered at runtime, so registration
        // happens here and removal happens in onDestroy.
        IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_USER_PRESENT)
            addAction(Intent.ACTION_BATTERY_OKAY)
            addAction(Intent.ACTION_BATTERY_LOW)
        }.also {
            registerReceiver(screenReceiver, it)
        }
    }

    /**
     * 服务销毁回调
     */
    override fun onDestroy() {
        super.onDestroy()
        // Handlers still cached at shutdown get the same onAttach call as on normal completion.
        handlers.forEach {
            it.value.onAttach(this)
        }
        unregisterReceiver(screenReceiver)
    }

    /**
     * 服务启动回调
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // 前台服务
        startForeground(notificationId, createNotification())
        // The notification is already posted at this point, even for a null intent. The sticky
        // result of super.onStartCommand can deliver a null intent when the system restarts the
        // service.
        if (intent != null) {
            handleIntent(intent)
        }
        return super.onStartCommand(intent, flags, startId)
    }

}
