/*
 * Runs the action attached to a tapped widget: it either plays a GIF widget frame by frame or
 * carries out a WidgetAction. Both onCreate and onNewIntent pass the Intent to handleIntent. A
 * play_gif Intent goes to playGifWidget, and any other Intent goes to dispatchAction.
 * dispatchAction may first ask for CALL_PHONE permission or show a confirmation dialog before
 * calling executeAction. pendingAction holds one deferred step, either the action to run after a
 * GIF ends or the action waiting on a permission result. gifPlaying and tapPending work with
 * onTouchEvent so that a second tap during playback closes the screen. Media actions go through
 * sendMediaKey, which starts the player and then uses transport controls or a media-button
 * broadcast.
 */
package me.sysavan.widgetx.ui

import android.Manifest
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.media.session.MediaSessionManager
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.widget.RemoteViews

import androidx.core.app.ActivityCompat

import app.entity.WidgetAction

import app.prefs.getBoolean
import app.prefs.getInt
import app.prefs.getString

import app.util.FileStore
import app.util.MediaPlayerHelper
import app.util.OrientationHelper
import app.util.TextOriginLoader
import app.util.VolumeActionHandler
import app.util.createLaunchIntent
import app.util.error
import app.util.getDescriptionText
import app.util.isOne
import app.util.parseAction
import app.util.roundCorners
import app.util.selectIfTrue
import app.util.showToast
import app.util.showToastText
import app.util.withPackagePrefix

import app.widget3.WidgetRecordRepository
import app.widget3.WidgetRepository2

import async.SimpleAsync

import java.io.File
import java.util.HashSet

import me.sysavan.base.BaseActivity
import me.sysavan.base.common.CommonDialogFragment
import me.sysavan.widgetx.R
import me.sysavan.widgetx.service.WidgetNotificationListener
import me.sysavan.widgetx.ui.common.DialogActivity
import me.sysavan.widgetx.ui.common.fragments.DefaultMusicPackageFragment
import me.sysavan.widgetx.ui.common.fragments.DoubleCheckDialog
import me.sysavan.widgetx.widget.carousel.CarouselWidget
import me.sysavan.widgetx.widget.element.ElementWidget
import me.sysavan.widgetx.widget.gif.GifWidget

import pl.droidsonroids.gif.GifDrawableBuilder


/**
 * 动作触发器
 */
class ActionDispatchActivity : BaseActivity() {
    companion object {
        /**
         * Intent中传递动作的key
         */
        const val ACTION_KEY = "action"
    }

    /* 延时执行的动作 */
    private var pendingAction: (() -> Unit)? = null

    /* 是否正在播放gif */
    private var gifPlaying = false

    /* 等待用户二次触发 */
    private var tapPending = false

    /**
     * 播放某个gif
     */
    private fun playGifWidget(widgetId: Int) {
        // The manager is fetched once, so the background frame loop and the result callback both
        // use this same instance.
        val widgetManager = AppWidgetManager.getInstance(application)
        // The flag is set before the record loads, so a tap that arrives during loading already
        // counts as a tap during playback.
        gifPlaying = true
        SimpleAsync(this) {
            // A missing record throws inside the async block, and setErrorHandler below then shows
            // the message and finishes.
            val entity = WidgetRecordRepository().findRecordWithImage(widgetId)
                ?: throw RuntimeException("没找到这个gif")
            // The record's action is parsed now but runs only after the last frame. It is
            // dispatched with useScale true, so a launch it causes uses the scale_in animation
            // instead of fade_in.
            entity.action.parseAction()?.let {
                pendingAction = {
                    dispatchAction(it, true)
                }
            }

            // The player is built from the file named by entity.audio in the audio directory and
            // released after the frame loop, so it lasts exactly as long as the frames do.
            var player: MediaPlayer? = null
            val audio = entity.audio
            if (audio != null) {
                val file = File(FileStore.getAudioDir(this), audio)
                player = MediaPlayerHelper.createPlayer(file)
            }
            // When the record has no sampleSize, 1 is used.
            val drawable = GifDrawableBuilder().from(entity.image?.originPath).sampleSize(entity.sampleSize ?: 1).build()
            for (i in 0 until drawable.numberOfFrames) {
                // The flag is reset on every frame, so a false written by handleIntent for a new
                // non-GIF Intent lasts at most until the next frame.
                gifPlaying = true
                val startTime = System.currentTimeMillis()
                // Corners are rounded only when the stored radius is above 0; a missing radius
                // counts as 0 and the raw frame is used.
                val frameBitmap = if ((entity.image?.radius ?: 0) > 0) {
                    drawable.seekToFrameAndGet(i).roundCorners((entity.image?.radius ?: 0).toFloat())
                } else {
                    drawable.seekToFrameAndGet(i)
                }
                val views = RemoteViews(packageName, R.layout.layout_single_image_empty).apply {
                    setImageViewBitmap(R.id.iv, frameBitmap)
                    // When the record has no alpha, 255 is used.
                    setInt(R.id.iv, "setAlpha", entity.image?.alpha ?: 255)
                }
                val endTime = System.currentTimeMillis()
                // The time spent decoding is taken off the frame interval. With the default 50 ms
                // and a 12 ms decode, the loop sleeps 38 ms. With a 60 ms decode the delay is
                // negative, so the frame is shown at once with no sleep.
                val delay = (entity.playSpeed ?: 50) - (endTime - startTime)
                if (delay > 0L) {
                    Thread.sleep(delay)
                }
                // A record without appWidgetId sends the frame to INVALID_APPWIDGET_ID.
                widgetManager.updateAppWidget(entity.appWidgetId ?: AppWidgetManager.INVALID_APPWIDGET_ID, views)
            }

            MediaPlayerHelper.release(player)

            // The record returned here arrives as it in postResultSafely.
            entity
        }.postResultSafely {
            // 延时1000ms刷新xml显示的图片
            Handler().postDelayed({
                // One second after the last frame, the widget's static image is put back from the
                // same record.
                GifWidget.updateSingleImage(application, widgetManager, it)
            }, 1000)
            // 如果有延时任务，继续执行
            val action = pendingAction
            // With no chained action the activity closes now. Otherwise the action's own path
            // decides when to finish.
            if (action == null) {
                finish()
            } else {
                action()
            }
        }.setErrorHandler {
            showToastText(this, it.message.toString())

            finish()
        }
    }

    /**
     * Runs action at once when every permission is already granted. Otherwise a dialog is shown,
     * and only its positive button stores action in pendingAction and starts the system request.
     * onRequestPermissionsResult then runs or drops it.
     */
    private fun requestPermissionsThen(permissionMessage: String, requestCode: Int, permissions: Array<String>, action: () -> Unit) {
        if (hasPermissions(permissions)) {
            action()
        } else {
            // 已经销毁
            if (supportFragmentManager.isDestroyed) return
            CommonDialogFragment.newInstance().apply {
                setMessage(permissionMessage)
                setPositiveText(this@ActionDispatchActivity.getString(R.string.request_permission))
                setNegativeText(this@ActionDispatchActivity.getString(R.string.cancel))

                setPositiveListener { _, _ ->
                    pendingAction = action
                    ActivityCompat.requestPermissions(this@ActionDispatchActivity, permissions, requestCode)
                }
            }.show(supportFragmentManager, null)
        }
    }


    /**
     * Checks each permission with packageManager.checkPermission for this package and stops at the
     * first one not granted. An empty array returns true.
     */
    private fun hasPermissions(permissions: Array<out String>): Boolean {
        permissions.forEach {
            if (packageManager.checkPermission(it, packageName) != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }
        return true
    }

    private fun handleIntent(newIntent: Intent) {
        if (newIntent.action == "play_gif".withPackagePrefix(this)) {
            // A play_gif Intent without extra_widget_id uses widget id 0.
            playGifWidget(newIntent.getIntExtra("extra_widget_id", 0))
        } else {
            // Clearing the flag keeps onTouchEvent from applying the GIF cancel logic to an
            // ordinary action.
            gifPlaying = false
            dispatchAction(newIntent.getParcelableExtra(ACTION_KEY))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The foreground theme and layout are used only when the preference is on and the Intent
        // is not play_gif. The theme is set before super.onCreate so that it applies to this
        // activity.
        val useForeground = getBoolean("foreground_launch", false) && "play_gif".withPackagePrefix(this) != intent.action
        if (useForeground) {
            setTheme(R.style.AppTheme_ActionDispatch)
        }
        super.onCreate(savedInstanceState)
        OrientationHelper.unlockOrientation(this)
        if (useForeground) {
            // In background mode no content view is set at all.
            setContentView(R.layout.activity_action_dispatch)
        }
        handleIntent(intent)
    }

    /**
     * An Intent that reaches an already running instance is routed the same way as the first one.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Re-checks the actual grant state instead of reading grantResults. Any missing permission,
        // or an empty result from an interrupted request, closes the activity.
        if (grantResults.isNotEmpty() && hasPermissions(permissions)) {
            pendingAction?.invoke()
        } else {
            finish()
        }
    }

    /**
     * While a GIF plays, the first finger-down only shows a toast. The wording depends on whether
     * a chained action is waiting. tapPending is set on every finger-down, so the next one clears
     * pendingAction and finishes. That way the chained action never runs after playback.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event?.action == MotionEvent.ACTION_DOWN) {
            // 结束当前gif播放
            if (gifPlaying) {
                when {
                    tapPending -> {
                        pendingAction = null
                        finish()
                    }
                    pendingAction == null -> {
                        showToastText(this, this.getString(R.string.click_again_exit))
                    }
                    else -> {
                        showToastText(this, this.getString(R.string.click_again_cancel_event))
                    }
                }
            }
            tapPending = true
        }

        return super.onTouchEvent(event)
    }

    /**
     * @param useScale 是否启用缩放动画
     */
    private fun dispatchAction(action: WidgetAction?, useScale: Boolean = false) {
        // The method continues only when requireOrFinish returns a non-null action.
        val requiredAction = requireOrFinish(action)
        if (requiredAction != null) {
            // 打电话的权限
            if (requiredAction.type == 6 && !hasPermissions(arrayOf(Manifest.permission.CALL_PHONE))) {
                // When CALL_PHONE is missing for type 6, the request uses code 1. After a grant,
                // the same confirm-or-execute choice as below runs. The return keeps it from
                // running now as well.
                requestPermissionsThen(getString(R.string.request_call_phone_tip), 1, arrayOf(Manifest.permission.CALL_PHONE)) {
                    if (requiredAction.doubleCheck.isOne()) {
                        showDoubleCheckDialog(requiredAction)
                    } else {
                        executeAction(requiredAction, useScale)
                    }
                }
                return
            }
            // When doubleCheck is one, the action waits for the dialog and runs from there without
            // useScale.
            if (requiredAction.doubleCheck.isOne()) {
                showDoubleCheckDialog(requiredAction)
            } else {
                executeAction(requiredAction, useScale)
            }
        }
    }

    /**
     * 执行动作
     */
    private fun executeAction(action: WidgetAction, useScale: Boolean = false) {
        // useScale.selectIfTrue picks scale_in or fade_in. Only the call chained from GIF playback
        // passes true.
        val enterAnim = useScale.selectIfTrue(R.anim.scale_in, R.anim.fade_in)
        // Cases 21, 22 and 23 return early and skip the finish and transition at the end. Case 9
        // does not return, so finish below runs at once while the sync is still working. Its
        // callbacks then call finishAndRemoveTask.
        when (action.type) {
            9 -> {
                // 刷新元素小部件
                action.data?.toIntOrNull()?.let { widgetId ->
                    TextOriginLoader.scheduleLoad(this, true)
                    // Text origins are synced before the element widget is redrawn, so the redraw
                    // uses the fresh data.
                    SimpleAsync(this) {
                        WidgetRepository2().syncTextOrigins(widgetId)
                        ElementWidget.updateWidget(this, AppWidgetManager.getInstance(this), widgetId)
                    }.postResultSafely {
                        finishAndRemoveTask()
                    }.setErrorHandler {
                        showToastText(this, it.message.toString())
                        finishAndRemoveTask()
                    }
                }
            }
            21 -> {
                // 播放/暂停
                if (getInt("music_state", 0) == 3) {
                    // Pause is sent only when the stored music_state equals 3. Any other value,
                    // including the default 0, sends play.
                    sendMediaKey(KeyEvent.KEYCODE_MEDIA_PAUSE)
                } else {
                    sendMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY)
                }
                // sendMediaKey finishes the activity itself on every path except when no player
                // has been chosen. In that case the activity stays open to host the picker dialog.
                return
            }
            22 -> {
                sendMediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS)
                return
            }
            23 -> {
                sendMediaKey(KeyEvent.KEYCODE_MEDIA_NEXT)
                return
            }
            7 -> {
                // If data is missing or not an integer, nothing is done and the activity still
                // finishes below.
                action.data?.toIntOrNull()?.let { widgetId ->
                    CarouselWidget.showNextSlide(this, AppWidgetManager.getInstance(this), widgetId)
                }
            }
            10 -> {
                action.data?.toIntOrNull()?.let { widgetId ->
                    CarouselWidget.showPreviousSlide(this, AppWidgetManager.getInstance(this), widgetId)
                }
                // The hint dialog is shown only while the is_first_exec_show_prev preference is
                // true; the default is true.
                if (getBoolean("is_first_exec_show_prev", true)) {
                    DialogActivity.start(this, "show_prev")
                }
            }
            else -> {
                // 由VolumeActionHandler处理
                if (!VolumeActionHandler.handleAction(this, action)) {
                    // 正常的Action处理
                    val launchIntent = action.createLaunchIntent(this)
                    if (launchIntent != null) {
                        // The widget's on-screen bounds from this activity's Intent are passed on
                        // to the launched activity.
                        launchIntent.sourceBounds = intent.sourceBounds
                        // A failed launch shows a toast and is logged, and execution still goes on
                        // to finish below.
                        try {
                            startActivity(launchIntent)
                        } catch (e: Exception) {
                            val msg = getString(R.string.action_error_message)
                            showToastText(this, msg)
                            error(this, e.message, e)
                        }
                        // A launch Intent that carries FLAG_ACTIVITY_NO_ANIMATION keeps its own
                        // behaviour here. The transition is still overridden after finish.
                        if (launchIntent.flags and Intent.FLAG_ACTIVITY_NO_ANIMATION == 0) {
                            overridePendingTransition(enterAnim, android.R.anim.fade_out)
                        }
                    }
                }
            }
        }
        finish()
        overridePendingTransition(enterAnim, android.R.anim.fade_out)
    }

    /**
     * 通过广播的方式发送媒体事件
     *
     * @param packageName 广播发送的包名
     * @param keyCode     模拟按键
     */
    private fun sendMediaKeyBroadcast(packageName: String, keyCode: Int) {
        // A full key press is simulated. Both events share eventTime as their down time, and the
        // up event is stamped 100 ms later. The same Intent object is sent twice, with its
        // key-event extra replaced in between. setPackage limits each ordered broadcast to the
        // chosen player.
        val eventTime = SystemClock.uptimeMillis()

        val keyIntent = Intent(Intent.ACTION_MEDIA_BUTTON, null)
        keyIntent.setPackage(packageName)

        val keyEvent = KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, keyCode, 0)
        keyIntent.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent)
        this.sendOrderedBroadcast(keyIntent, null)

        keyIntent.putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(eventTime, eventTime + 100, KeyEvent.ACTION_UP, keyCode, 0))
        this.sendOrderedBroadcast(keyIntent, null)

        finish()
    }

    /**
     * 发送媒体事件方法
     *
     * @param keyCode 媒体事件的keyCode
     */
    private fun sendMediaKey(keyCode: Int) {
        // Without a chosen player, the method shows a toast and a picker and returns without
        // finishing.
        val defaultMusicPackage = getString("default_music_package", null)
        if (defaultMusicPackage == null) {
            showToast(this, R.string.need_to_choose_a_player)
            DefaultMusicPackageFragment.newInstance().show(supportFragmentManager, null)
            return
        }

        // The player is started first, so a controller or receiver can exist before the key is
        // sent.
        launchMusicPlayer(defaultMusicPackage)

        // The music_transport_controls_enable preference, off by default, selects MediaController
        // transport controls over the key broadcast.
        if (getBoolean("music_transport_controls_enable", false)) {
            sendMediaControl(defaultMusicPackage, keyCode)
        } else {
            sendMediaKeyBroadcast(defaultMusicPackage, keyCode)
        }
    }

    /**
     * 通过mediaController发送媒体事件
     *
     * @param packageName 将媒体事件发送到哪个包
     * @param keyCode     类别：上一首，下一首，暂停，播放
     */
    private fun sendMediaControl(packageName: String, keyCode: Int) {
        val manager = this.getSystemService(Context.MEDIA_SESSION_SERVICE) as MediaSessionManager
        // getActiveSessions needs notification access for this listener component. Without it, it
        // throws SecurityException, and the key goes to the player as a media-button broadcast.
        val list = try {
            manager.getActiveSessions(ComponentName(this, WidgetNotificationListener::class.java))
        } catch (e: SecurityException) {
            sendMediaKeyBroadcast(packageName, keyCode)
            return
        }
        // Every active session of the chosen package gets the command. If none matches, nothing is
        // sent, but the activity still finishes. Any key code other than next, previous or pause
        // maps to play.
        for (mediaController in list) {
            // 判断包名
            if (mediaController.packageName != packageName) {
                continue
            }
            when(keyCode) {
                KeyEvent.KEYCODE_MEDIA_NEXT -> mediaController.transportControls?.skipToNext()
                KeyEvent.KEYCODE_MEDIA_PREVIOUS -> mediaController.transportControls?.skipToPrevious()
                KeyEvent.KEYCODE_MEDIA_PAUSE -> mediaController.transportControls?.pause()
                else -> mediaController.transportControls.play()
            }
        }

        finish()
    }

    /**
     * 展示二次确认弹窗
     */
    private fun showDoubleCheckDialog(requiredAction: WidgetAction) {
        // 已经销毁
        if (supportFragmentManager.isDestroyed) return
        // The confirmation text embeds the action's description from getDescriptionText.
        val message = getString(R.string.confirm_perform_action_message, requiredAction.getDescriptionText(this))
        val dialog = DoubleCheckDialog.newInstance(message).apply {
            // Confirming calls executeAction without useScale, so the launch uses fade_in.
            // Cancelling just closes the activity.
            onConfirm = {
                executeAction(requiredAction)
            }
            onCancel = {
                finish()
            }
        }
        dialog.show(this.supportFragmentManager, null)
    }

    /**
     * 判断mediaSession是否在手机上存活
     *
     * @param packageName 包名
     * @return 是否存活
     */
    private fun isMediaSessionActive(packageName: String): Boolean {
        // Returns true at the first session whose package name matches, and false when none
        // matches.
        try {
            val manager = this.getSystemService(Context.MEDIA_SESSION_SERVICE) as MediaSessionManager
            val controllers = manager.getActiveSessions(ComponentName(this, WidgetNotificationListener::class.java))
            for (controller in controllers) {
                if (controller.packageName == packageName) {
                    return true
                }
            }
        } catch (e: SecurityException) {
            // A SecurityException is logged and then rethrown, so that launchMusicPlayer can ask
            // for notification access. Other failures count as "no active session".
            this.error(e.message, e)
            throw e
        } catch (e: Exception) {
        }
        return false
    }

    /**
     * 开启音乐播放器
     *
     * @param defaultMusicPackage 要开启的包名
     */
    private fun launchMusicPlayer(defaultMusicPackage: String) {
        // The inner try covers only the launch itself, so a launch failure is printed and ignored.
        // The outer catch receives the SecurityException rethrown by isMediaSessionActive. In that
        // case the player is not started, and the notification-access dialog appears only when
        // need_notification_listener is true.
        try {
            // 如果媒体通知启动了，就不启动了
            if (isMediaSessionActive(defaultMusicPackage)) {
                return
            }
            try {
                startActivity(this.packageManager.getLaunchIntentForPackage(defaultMusicPackage))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } catch (e: SecurityException) {
            // 无法读取媒体会话时提示开启通知使用权
            if (getBoolean("need_notification_listener", false)) {
                DialogActivity.start(this, "notification_permission")
            }
        }
    }

}
