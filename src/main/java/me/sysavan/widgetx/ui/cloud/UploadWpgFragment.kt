/*
 * Shares a zipped package: it reads the file path from the arguments, shows the embedded preview
 * image and the file size, then uploads on confirm. Upload hashes the file on the calling thread,
 * then in one async block uploads the package and a recompressed preview under hash-based names
 * with one shared token. It then submits a ResourceFile record pointing at both CDN URLs. The
 * preview bitmap must be set by setupViews before upload reads it.
 */
package me.sysavan.widgetx.ui.cloud

import app.account.AccountManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import androidx.fragment.app.Fragment
import app.io.KeyboardHelper
import app.io.md5
import app.io.HashUtils.md5Stream
import app.model.ResourceFile
import app.net.ApiClient
import app.view.visible
import app.net.resolveErrorMessage
import async.SimpleAsync
import com.qiniu.android.storage.Configuration
import com.qiniu.android.storage.UploadManager
import me.sysavan.base.common.PermissionFragment
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.FragmentUploadResourceBinding
import me.sysavan.widgetx.ui.common.CommonActivity
import java.io.File
import java.util.zip.ZipFile

class UploadWpgFragment : PermissionFragment<CommonActivity, FragmentUploadResourceBinding>() {
    private lateinit var file: File
    /**
     * Set only when a zip entry name contains "preview.png"; if none matches, upload fails on
     * first access.
     */
    private lateinit var preview: Bitmap
    private val uploadRepo = ApiClient()

    override fun onPrepare(savedInstanceState: Bundle?) {
        super.onPrepare(savedInstanceState)
        // Read as Any and cast, so the argument must be a String path.
        file = File(getArgument<Any>(ARG_FILE_PATH) as String)
    }

    override fun setupViews(savedInstanceState: Bundle?) {
        binding.toolbar.setNavigationOnClickListener {
            hostActivity.finish()
        }

        binding.ibConfirm.setOnClickListener {
            upload()
        }

        // 读取预览图
        val zipFile = ZipFile(file)
        // Every matching entry is decoded in turn, so the last match becomes both the shown image
        // and the uploaded preview.
        for (e in zipFile.entries()) {
            if (e.name.contains("preview.png")) {
                zipFile.getInputStream(e).use {
                    preview = BitmapFactory.decodeStream(it)
                    binding.imageView.setImageBitmap(preview)
                }
            }
        }

        binding.fileLayout.visible()
        // The first two divisions are Long divisions, so leftover bytes are dropped. For example,
        // 3,670,016 bytes gives 3584, then 3.5f, which shows as "3.50M".
        binding.tvFileSize.text = "%.2fM".format(file.length() / 1024 / 1024f)
        // Posting defers the keyboard request until the current setup pass has finished.
        binding.root.post {
            KeyboardHelper.showSoftInput(requireContext(), binding.etContent)
        }
    }

    private fun upload(): Boolean {
        showProgress(getString(R.string.uploading))

        // The MD5 content hash names both uploads, so identical packages map to the same remote
        // keys.
        val hash = md5Stream(file.inputStream())

        // Captured before the async block so the text is read from the view here, not inside the
        // block.
        val title = binding.etContent.text.toString()

        val context = requireContext()
        // 生成上传 Token
        SimpleAsync(context, {
            val config = Configuration.Builder()
                .useHttps(true)
                .build()
            val resourceName = "wpg/${hash}.wpg"
            val uploadToken = uploadRepo.fetchFileToken()

            // 上传文件
            val uploadManager = UploadManager(config)
            // syncPut blocks until done. Throwing on failure skips the preview upload and the
            // record submission.
            val uploadResult = uploadManager.syncPut(file, resourceName, uploadToken, null)
            if (!uploadResult.isOK){
                throw RuntimeException(getString(R.string.wpg_upload_fail))
            }

            // 生成预览文件
            val previewName = "wpg/preview/$hash"
            // The preview name contains slashes, so its MD5 gives a flat cache filename.
            val previewFile = File(context.cacheDir, previewName.md5())
            previewFile.outputStream().use {
                // PNG is lossless, so the quality value of 50 has no effect.
                preview.compress(Bitmap.CompressFormat.PNG, 50, it)
            }
            // 上传预览文件
            val uploadManager2 = UploadManager(config)
            val previewResult = uploadManager2.syncPut(previewFile, previewName, uploadToken, null)
            // The temp file is removed before the result check, on success and failure alike.
            previewFile.takeIf { it.exists() }?.delete()
            if (!previewResult.isOK) {
                throw RuntimeException(getString(R.string.preview_upload_fail))
            }

            val downloadUrl = "${ApiClient.CDN_URL}$resourceName"
            val previewUrl = "${ApiClient.CDN_URL}$previewName"

            // 提交资源文件信息
            val resourceFile = ResourceFile(
                filename = resourceName,
                description = title,
                previewUrl = previewUrl,
                downloadUrl = downloadUrl
            )
            // With no current user, the block ends after both uploads without submitting a record.
            val user = AccountManager.getCurrentUser(context)
                ?: return@SimpleAsync
            val uniqueId = user.uniqueId!!
            val result = uploadRepo.uploadWpg(resourceFile, uniqueId)
            // A null result skips the toast, but the block still completes normally.
            if (result != null) {
                showToast(getString(R.string.shared))
            }
        }).postResultSafely {
            hostActivity.finish()
            dismissProgress()
        }.setErrorHandler {
            showToast(it.message.resolveErrorMessage(context))
            dismissProgress()
        }
        // Always false; the click listener ignores it.
        return false
    }

    override fun getLayoutId(): Int = R.layout.fragment_upload_resource

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        const val TAG = "UploadWpgFragment"
        const val ARG_FILE_PATH = "file_path"

        fun show(fragment: Fragment, filePath: String? = null) {
            val args = Bundle()
            args.putString(ARG_FILE_PATH, filePath)
            // Opens this fragment by TAG inside CommonActivity with request code 17.
            CommonActivity.startFromFragmentForResult(fragment, TAG, 17, args)
        }

        @JvmStatic
        fun newInstance(args: Bundle?): UploadWpgFragment {
            val fragment = UploadWpgFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
