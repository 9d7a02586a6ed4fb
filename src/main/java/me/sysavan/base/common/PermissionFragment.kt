/*
 * Runs an action only once every listed permission is granted. If any is missing, an explanation
 * dialog appears, and confirming it starts the system request and stores the action and message
 * under the request code. onRequestPermissionsResult then checks the current grant state again. On
 * success it runs and drops the stored action; otherwise it shows the stored message again with a
 * button to the app's settings page. The two SparseArrays, keyed by request code, carry state from
 * the request to its result, so a later request with the same code overwrites the earlier entries.
 */
package me.sysavan.base.common

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.util.SparseArray
import androidx.databinding.ViewDataBinding
import me.sysavan.base.BaseActivity
import me.sysavan.base.BaseFragment
import me.sysavan.base.R

/**
 * 简单的权限请求功能
 */
abstract class PermissionFragment<H : BaseActivity, D : ViewDataBinding> : BaseFragment<H, D>() {

    /**
     * 请求权限后，用于执行之前尝试执行但因无权限而失败的操作
     */
    val pendingActions: SparseArray<() -> Unit> by lazy(ActionSparseArrayFactory)

    /**
     * 请求权限时的提示信息，权限被拒绝后再次展示
     */
    val pendingMessages: SparseArray<String> by lazy(MessageSparseArrayFactory)

    /**
     * 请求权限
     */
    fun checkAndRequestPermissions(
        permissionMessage: String,
        requestCode: Int,
        permissions: Array<String>,
        action: () -> Unit
    ) {
        // hasPermissions returns true for an empty array, so an empty permission list runs the
        // action at once.
        if (hasPermissions(permissions)) {
            // 权限已授予，直接执行
            action.invoke()
        } else {
            CommonDialogFragment.newInstance().apply {
                setMessage(permissionMessage)
                setPositiveText(this@PermissionFragment.getString(R.string.request_permission))
                setNegativeText(this@PermissionFragment.getString(R.string.cancel))
                // Entries are stored only when the user confirms. Cancelling leaves nothing
                // pending, and the action never runs.
                setPositiveListener { _, _ ->
                    this@PermissionFragment.requestPermissions(permissions, requestCode)
                    // 权限不存在，暂存信息，等权限请求结果返回时再行
                    pendingActions.put(requestCode, action)
                    pendingMessages.put(requestCode, permissionMessage)
                }
                // When fragmentManager is null, the dialog is not shown, and the inline apply lets
                // return leave checkAndRequestPermissions without running the action.
                this@PermissionFragment.fragmentManager?.let {
                    show(it, null)
                } ?: return
            }
        }

    }

    /**
     * The vararg and array overloads both compile to a String[] parameter, so this overload needs
     * a different JVM name.
     */
    @JvmName("checkAndRequestPermissionList")
    fun checkAndRequestPermissions(
        permissionMessage: String,
        requestCode: Int,
        vararg permissions: String,
        action: () -> Unit
    ) = checkAndRequestPermissions(permissionMessage, requestCode, arrayOf(*permissions), action)

    /**
     * 因为请求权限是异步的，所以在这里处理缓存的事件
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // This checks the current grant state, not grantResults. An empty result means the request
        // was interrupted, so it is treated as a cancellation.
        if (permissions.isEmpty() || grantResults.isEmpty()) return
        // A stored action runs only when every permission in the returned array is now granted. If
        // no action is stored for this code, nothing runs.
        if (hasPermissions(permissions)) {
            pendingActions[requestCode]?.invoke()
            pendingActions.remove(requestCode)
            pendingMessages.remove(requestCode)
        } else {
            // 权限未授予，引导用户前往设置
            CommonDialogFragment.newInstance().apply {
                // This message is null when nothing was stored under this request code.
                setMessage(pendingMessages[requestCode])
                setPositiveText(this@PermissionFragment.getString(R.string.go_to_settings))
                setNegativeText(this@PermissionFragment.getString(R.string.cancel))
                setPositiveListener { _, _ ->
                    openAppSettings()
                }
                this@PermissionFragment.fragmentManager?.let {
                    show(it, null)
                } ?: return
            }
        }
    }

    /**
     * 检测是否具有权限
     *
     * @return 当所有权限均已被授予时返回 true，否则返回 false
     */
    fun hasPermissions(permissions: Array<out String>) = permissions.all { permission ->
        hostActivity.packageManager.checkPermission(
            permission,
            hostActivity.packageName
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * 打开应用详情页面
     */
    fun openAppSettings() {
        val uri = Uri.fromParts("package", hostActivity.packageName, null)
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri).apply {
            // NEW_TASK lets the settings page start as its own task.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        hostActivity.startActivity(intent)
    }
}
