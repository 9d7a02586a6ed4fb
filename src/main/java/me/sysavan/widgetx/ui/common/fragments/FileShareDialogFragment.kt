/*
 * Bottom sheet that lets the user share a file given by path or save a copy to a place they pick;
 * the cloud upload row is hidden. requestPermissionsWithRationale checks storage permissions,
 * shows a rationale dialog when needed and stores the action and message under the request code.
 * onRequestPermissionsResult then runs the stored action or offers the app settings. The action
 * opens the system document picker with request code 14, and onActivityResult copies the file into
 * the chosen Uri. The file field, set in onCreateView, is read by every later step.
 */
package me.sysavan.widgetx.ui.common.fragments

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import app.io.copyStream
import app.util.FileStore
import app.util.Logger
import app.util.showToastText
import app.view.gone
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import me.sysavan.base.common.CommonDialogFragment
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.DialogFileShareBinding
import me.sysavan.widgetx.ui.cloud.UploadWpgFragment
import java.io.File
import java.io.FileInputStream

class FileShareDialogFragment : BottomSheetDialogFragment() {
    companion object {
        private const val ARG_PATH = "path"
        fun newInstance(path: String): FileShareDialogFragment =
            FileShareDialogFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PATH, path)
                }
            }
    }

    /**
     * Assigned in onCreateView before any click listener exists.
     */
    private lateinit var file: File
    /**
     * Actions waiting on a permission result, keyed by request code; an entry is removed once it
     * has run.
     */
    private val permissionActions by lazy { SparseArray<() -> Unit>() }
    /**
     * Rationale text per request code, reused as the message of the go-to-settings dialog after a
     * denial.
     */
    private val permissionMessages by lazy { SparseArray<String>() }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val binding = DataBindingUtil.inflate<DialogFileShareBinding>(
            inflater,
            R.layout.dialog_file_share,
            container,
            false
        )
        // The cast throws if the path argument is absent, so the fragment must come from
        // newInstance.
        val path = arguments?.get(ARG_PATH) as String
        file = File(path)
        binding.layoutShare.setOnClickListener(this::shareFile)
        binding.layoutSave.setOnClickListener(this::onSaveClicked)
        binding.layoutCloud.apply {
            gone()
            setOnClickListener(this@FileShareDialogFragment::uploadToCloud)
        }
        return binding.root
    }

    private fun uploadToCloud(view: View) {
        uploadFile(file)
    }

    private fun shareFile(view: View) {
        FileStore.shareFile(view.context, file)
        // The sheet closes right after handing the file to the share flow.
        dismissAllowingStateLoss()
    }

    private fun onSaveClicked(view: View) {
        saveFile(file)
    }

    private fun onOpenSettingsClick(dialogInterface: DialogInterface, i: Int) {
        openAppSettings()
    }

    /**
     * Checks each permission against the package manager and returns false at the first one not
     * granted; an empty array counts as all granted.
     */
    private fun hasPermissions(permissions: Array<String>): Boolean {
        permissions.forEach { permission ->
            val context = requireContext()
            if (context.packageManager.checkPermission(permission, context.packageName) != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }
        return true
    }

    /**
     * 通用权限请求方法：权限已授予时直接执行操作，否则先弹窗说明，确认后再请求权限。
     * 请注意：此方法不做 shouldShowRequestPermissionRationale 检查。
     *
     * @param permissionMessage 请求权限前以及权限被拒绝后显示的提示信息。
     * @param requestCode 权限请求码。
     * @param permissions 需要请求的权限数组。
     * @param action 权限被授予后要执行的操作。
     */
    fun requestPermissionsWithRationale(
        permissionMessage: String,
        requestCode: Int,
        permissions: Array<String>,
        action: () -> Unit
    ) {
        // The request code passed here is the key the later onRequestPermissionsResult call uses
        // to find the action and message.
        if (hasPermissions(permissions)) {
            // 1. 所有权限已授予，直接执行操作
            action()
        } else {
            // 提示用户需要权限的请求窗口
            CommonDialogFragment.newInstance().apply {
                setMessage(permissionMessage)
                setPositiveText(this@FileShareDialogFragment.getString(R.string.request_permission))
                setNegativeText(this@FileShareDialogFragment.getString(R.string.cancel))
                setPositiveListener { dialogInterface: DialogInterface?, i: Int ->
                    this@FileShareDialogFragment.requestPermissions(permissions, requestCode)
                    // Storing under the request code is what lets the result callback find which
                    // action to run; a second request with the same code replaces the earlier
                    // entry.
                    permissionActions.put(requestCode, action) // 存储操作以便在结果回调中执行
                    permissionMessages.put(requestCode, permissionMessage) // 存储消息
                }
            }.run {
                // Without a fragment manager nothing is shown and the action is dropped.
                val fragmentManager = this@FileShareDialogFragment.fragmentManager ?: return
                show(fragmentManager, null)
            }
        }
    }

    /**
     * 权限请求结果回调。
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // The result comes from checking again which permissions are held now. An empty result
        // means the request was interrupted, so it is treated as a cancellation.
        if (permissions.isEmpty() || grantResults.isEmpty()) return
        // If only one of the two storage permissions is held, this check fails and the settings
        // dialog is shown.
        if (hasPermissions(permissions)) {
                // 所有请求的权限都已授予
            permissionActions[requestCode]?.invoke() // 执行操作
            // Removing both entries after running keeps a later result with the same code from
            // running the action twice.
            permissionActions.remove(requestCode) // 移除已执行的操作
            permissionMessages.remove(requestCode)
        } else {
            // 权限被拒绝，弹窗引导去设置
            CommonDialogFragment.newInstance().apply {
                // Reuses the rationale stored at request time as the denial explanation.
                setMessage(permissionMessages[requestCode])
                setPositiveText(this@FileShareDialogFragment.getString(R.string.to_setting))
                setNegativeText(this@FileShareDialogFragment.getString(R.string.cancel))
                setPositiveListener { dialogInterface: DialogInterface, i: Int -> onOpenSettingsClick(dialogInterface, i) }
            }.run {
                val fragmentManager = this@FileShareDialogFragment.fragmentManager ?: return
                show(fragmentManager, null)
            }
        }
    }

    private fun saveFile(file: File) {
        val permissionMessage = getString(R.string.request_external_storage_tip_in_save)
        // 请求读写权限
        requestPermissionsWithRationale(
            permissionMessage,
            0,
            arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        ) {
            // Request code 14 ties the picker result to the copy step in onActivityResult.
            startActivityForResult(Intent(
                Intent.ACTION_CREATE_DOCUMENT
            ).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = "application/wpg"
                // The picker suggests the original file name, with type application/wpg.
                putExtra(Intent.EXTRA_TITLE, file.name)
            }, 14)
        }
    }

    private fun openAppSettings() {
        val context = context ?: return
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        // The package URI opens this app's own details page, where permissions can be granted by
        // hand.
        val uri = Uri.fromParts("package", context.packageName, null)
        intent.setData(uri)
        // NEW_TASK is added because the start goes through a plain Context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    private fun uploadFile(file: File) {
        UploadWpgFragment.show(this, file.path)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other outcome, including a cancelled picker, falls to the failure toast below.
        if (requestCode == 14 && resultCode == Activity.RESULT_OK) {
            data?.data?.also { newFileUri: Uri ->
                requireContext().contentResolver.openOutputStream(newFileUri)?.use { out ->
                    // 拷贝
                    // 源文件可能不存在，此时通过 share 保留下来的 Uri 获取内容
                    val input = if (file.exists()) {
                        file.inputStream()
                    } else {
                        // 文件不存在的情况
                        val shareUri = FileStore.getShareUri(requireContext(), file) ?: return@use
                        // When the file is gone, its content is read through the Uri FileStore
                        // keeps for sharing; if that Uri is null the block returns and no toast is
                        // shown.
                        val fd = requireContext().contentResolver.openFileDescriptor(shareUri, "r")
                        FileInputStream(fd?.fileDescriptor)
                    }
                    // A copy error shows the failure toast, logs it and returns before the success
                    // toast; the output stream is still closed by use.
                    try {
                        copyStream(input, out)
                    } catch (e: Exception) {
                        showToastText(requireContext(), getString(R.string.save_fail))
                        Logger.error(FileShareDialogFragment::class.java, e.message, e)
                        return@use
                    }
                    showToastText(requireContext(), getString(R.string.save_success))
                }
            }
        } else {
            showToastText(requireContext(), getString(R.string.save_fail))
        }
    }
}
