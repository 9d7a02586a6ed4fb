/*
 * Lets the user pick one image, add a description and publish it as a shared picture or GIF.
 * Picking goes from selectImage through selectImageInternal to either the Matisse gallery (after
 * storage permission) or SelectorActivity, and each result comes back through registerResultAction
 * under request code 1 or 10. The chosen Uri is stored in imageUri and previewed. Confirming
 * sniffs the stream for a GIF and runs uploadFile, which sends the file to Qiniu storage under a
 * hash-based key in SimpleAsync, records it through ApiClient, then closes the screen.
 */
package me.sysavan.widgetx.ui.cloud

import app.account.AccountManager
import app.analytics.UmengAnalytics as AnalyticsTracker
import android.app.AlertDialog
import android.net.Uri
import android.os.Bundle
import androidx.fragment.app.Fragment
import async.SimpleAsync
import com.qiniu.android.storage.Configuration
import com.qiniu.android.storage.UploadManager
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import app.net.resolveErrorMessage
import app.io.ImageLoader
import app.io.KeyboardHelper
import app.io.md5
import kotlin.jvm.JvmStatic
import me.sysavan.base.common.CommonDialogFragment
import me.sysavan.base.common.PermissionFragment
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.FragmentUploadResourceBinding
import me.sysavan.widgetx.ui.common.CommonActivity
import me.sysavan.widgetx.ui.common.SelectorActivity
import me.sysavan.widgetx.ui.common.fragments.ImageSelectorFragment
import app.media.ImageLoaderAdapter
import app.model.ResourceFile
import app.net.ApiClient
import app.util.CacheUtils
import app.util.FileStore

open class UploadResourceFragment : PermissionFragment<CommonActivity, FragmentUploadResourceBinding>() {
    private val resourceRepository = ApiClient()
    /**
     * Stays null until a picker returns an image, and confirm does nothing while it is null.
     */
    private var imageUri: Uri? = null

    companion object {
        const val TAG = "UploadResourceFragment"
        const val FILE_PATH_KEY = "file_path"

        fun launch(fragment: Fragment, filePath: String? = null) {
            val bundle = Bundle()
            bundle.putString(FILE_PATH_KEY, filePath)
            // The bundle always carries FILE_PATH_KEY, holding null when no path is given, and the
            // screen is opened for a result with request code 17.
            CommonActivity.startFromFragmentForResult(fragment, TAG, 17, bundle)
        }

        @JvmStatic
        fun newInstance(params: Bundle?): UploadResourceFragment {
            val fragment = UploadResourceFragment()
            fragment.arguments = params
            return fragment
        }
    }

    override fun getLayoutId(): Int = R.layout.fragment_upload_resource


    override fun setupViews(savedInstanceState: Bundle?) {
        binding.toolbar.setNavigationOnClickListener {
            hostActivity.finish()
        }
        binding.ibConfirm.setOnClickListener {
            val image = imageUri ?: return@setOnClickListener
            // Only the stream's content is checked, not the file name; `use` closes the stream,
            // and a null stream counts as not a GIF, so it goes to the picture upload.
            val isGif = hostActivity.contentResolver.openInputStream(image)?.use {
                ImageLoader.isGif(it)
            } ?: false
            if (isGif) {
                uploadGif()
            } else {
                uploadPicture()
            }
        }
        // 弹出键盘
        binding.root.post {
            KeyboardHelper.showKeyboard(requireContext(), binding.etContent)
        }
        binding.imageView.setOnClickListener {
            // Only the first returned Uri reaches this callback, and it replaces any earlier
            // choice.
            selectImage(MimeType.ofImage()) {
                imageUri = it
                ImageLoader.loadUri(binding.imageView, it)
            }
        }
    }

    fun selectImageFromFile(
        mimeTypes: ArrayList<String>,
        limit: Int,
        onSelect: (List<Uri>) -> Unit
    ) {
        val args = Bundle()
        // The string forms of the mime types go under "mime_type", and the last launch argument is
        // true only when limit is 1 or less.
        args.putStringArrayList("mime_type", mimeTypes)
        SelectorActivity.launch(
            this,
            10,
            getString(R.string.select_image),
            args,
            limit <= 1
        )
        // Cancelled results and a null intent are dropped without calling onSelect.
        registerResultAction(10) { ok, intent ->
            if (ok) {
                if (intent == null) {
                    return@registerResultAction
                }
                val images = ImageSelectorFragment.parseResultUris(intent)
                onSelect(images)
            }
        }
    }

    fun selectImageFromStorage(
        mimeTypes: Set<MimeType>,
        limit: Int = 1,
        onSelect: (List<Uri>) -> Unit
    ) {
        // The picker is opened only inside the callback, so it starts only after the permission
        // flow lets it through.
        checkAndRequestPermissions(
            getString(R.string.request_external_storage_tip),
            0,
            arrayOf(
                "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE"
            )
        ) {
            Matisse.from(this)
                .choose(mimeTypes)
                .countable(false)
                .gridExpectedSize(resources.getDimensionPixelSize(R.dimen.gridExpectedSize))
                .countable(limit > 1)
                .maxSelectable(limit)
                .theme(R.style.Matisse_Dracula)
                .restrictOrientation(-1)
                .thumbnailScale(0.85f)
                .imageEngine(ImageLoaderAdapter())
                .forResult(1)
            // Uses the same request code 1 passed to forResult, so Matisse.obtainResult parses
            // this picker's answer.
            registerResultAction(1) { ok, intent ->
                if (ok) {
                    val images = Matisse.obtainResult(intent)
                    onSelect(images)
                }
            }
        }
    }

    open fun selectImageInternal(
        mimeTypes: Set<MimeType>,
        limit: Int = 1,
        onSelect: (List<Uri>) -> Unit = {}
    ) {
        // The choice dialog is offered only when this directory exists and lists at least one
        // entry; a missing or empty directory goes straight to the gallery picker.
        val fileDir = FileStore.getOriginDir(hostActivity)
        if (fileDir.exists()) {
            val images = fileDir.list()
            if (!images.isNullOrEmpty()) {
                val dialogFragment = CommonDialogFragment.create()
                dialogFragment.setDialogProvider {
                    // Item 0 opens the gallery picker and any other item opens SelectorActivity;
                    // each branch also logs an analytics event.
                    AlertDialog.Builder(hostActivity)
                        .setItems(
                            R.array.image_select_type
                        ) { _, which ->
                            if (which == 0) {
                                selectImageFromStorage(mimeTypes, limit, onSelect)
                                AnalyticsTracker.logEvent(
                                    hostActivity,
                                    "select_image_from_file",
                                    "label_select_image"
                                )
                            } else {
                                selectImageFromFile(
                                    ArrayList(mimeTypes.map { it.toString() }),
                                    limit,
                                    onSelect
                                )
                                AnalyticsTracker.logEvent(
                                    hostActivity,
                                    "select_image_from_resource",
                                    "label_select_image"
                                )
                            }
                        }
                        .create()
                }
                dialogFragment.show(hostActivity.supportFragmentManager, null)
            } else {
                selectImageFromStorage(mimeTypes, limit, onSelect)
            }
        } else {
            selectImageFromStorage(mimeTypes, limit, onSelect)
        }
    }

    /**
     * Fixes the limit at 1 and forwards only the first Uri, so an empty result calls onSelect not
     * at all.
     */
    fun selectImage(mimeTypes: Set<MimeType>, onSelect: (Uri) -> Unit) =
        selectImageInternal(mimeTypes) { images ->
            images.firstOrNull()?.let(onSelect)
        }


    fun uploadGif() {
        uploadFile("gif/", true)
    }

    fun uploadPicture() {
        uploadFile("picture/", false)
    }

    /**
     * Returns true without doing anything when no image is set, and false once the upload has been
     * started.
     */
    fun uploadFile(baseDir: String, isGif: Boolean): Boolean {
        val image = imageUri ?: return true
        var desc: String
        // The progress dialog is dismissed in both the success and the error handler.
        showProgress(getString(R.string.uploading))
        val cpr = hostActivity.contentResolver
        // The hash is computed on the calling thread by reading the whole stream, so identical
        // image content always maps to the same storage key.
        val md5 = cpr.openInputStream(image).md5()
        // The description is read here, before the background block runs, so later edits in the
        // field are not sent.
        desc = binding.etContent.text.toString()
        val context = requireContext()
        SimpleAsync(context) {
            val configuration: Configuration = Configuration.Builder()
                .useHttps(true)
                .build()
            // For example a GIF whose hash is h gets the key "gif/h", and a still image gets
            // "picture/h".
            val key = baseDir + md5
            val uploadToken = resourceRepository.fetchFileToken()
            // The content is copied to a cache file named by the hash, and syncPut uploads that
            // file and blocks inside the background block.
            val cached = CacheUtils.copyUriToCache(hostActivity, md5, image)
            val response = UploadManager(configuration).syncPut(cached, key, uploadToken, null)
            // A failed response throws its error, so the error handler shows it as a toast and
            // the screen stays open.
            if (!response.isOK) throw RuntimeException(response.error)
            if (response.isOK) {
                // The public URL is MEDIA_URL followed by the key, and it is used for both
                // download and preview.
                val url = "${ApiClient.MEDIA_URL}${key}"
                val resource = ResourceFile(filename = key, description = desc, downloadUrl = url, previewUrl = url)
                // With no stored user the block ends here, so the uploaded file is never recorded
                // through ApiClient.
                val user = AccountManager.getUserInfo(context) ?: return@SimpleAsync
                if (isGif) {
                    // uniqueId is forced non-null, so a user without one throws at this point; the
                    // toast appears only when the call returns a non-null value.
                    resourceRepository.uploadGif(resource, user.uniqueId!!)?.let {
                        showToast(getString(R.string.shared))
                    }
                } else {
                    resourceRepository.uploadPicture(resource, user.uniqueId!!)?.let {
                        showToast(getString(R.string.shared))
                    }
                }
            }
        }.postResultSafely {
            // Success closes the host activity first, then dismisses the progress dialog.
            hostActivity.finish()
            dismissProgress()
        }.setErrorHandler { throwable ->
            showToast(throwable.message.resolveErrorMessage(context))
            dismissProgress()
        }

        return false
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
