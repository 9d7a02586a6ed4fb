/*
 * Edits the signed-in user's publisher profile (a nickname, a motto and two profile links) and
 * lets the user pick and upload a new avatar. onPrepare must run first. It marks the host result
 * as cancelled and loads the current user into userInfo, which every later step reads and the
 * avatar upload also rewrites. setupViews uses the KEY_IS_UPDATE argument to choose where the
 * form's first values come from: a remote fetch when it is true, the local account otherwise.
 * Saving and uploading each run in a SimpleAsync background block, then dismiss progress and
 * report on the UI side. Only their success paths set RESULT_OK.
 */
package me.sysavan.widgetx.ui.cloud

import android.Manifest
import android.app.Activity
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import androidx.fragment.app.Fragment
import app.account.AccountManager
import app.entity.UserInfo
import app.io.ImageLoader
import app.media.ImageLoaderAdapter
import app.model.UserProfile
import app.net.ApiClient
import app.net.ApiManager
import app.util.AvatarCache
import app.util.error
import app.view.gone
import app.net.resolveErrorMessage
import async.SimpleAsync
import com.qiniu.android.storage.Configuration
import com.qiniu.android.storage.UploadManager
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import me.sysavan.base.BaseActivity
import me.sysavan.base.common.PermissionFragment
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.FragmentEditPublisherBinding
import me.sysavan.widgetx.ui.common.CommonActivity

class EditPublisherFragment : PermissionFragment<CommonActivity, FragmentEditPublisherBinding>() {
    companion object {
        const val KEY_IS_UPDATE = "is_update"
        const val TAG = "EditPublisherFragment"

        @JvmStatic
        fun newInstance(params: Bundle?): EditPublisherFragment =
            EditPublisherFragment().apply {
                arguments = params
            }

        /**
         * Both launchers pass only the update flag and open this fragment inside CommonActivity,
         * keyed by TAG.
         */
        fun start(activity: BaseActivity, isUpdate: Boolean) {
            val params = Bundle().apply {
                putBoolean(KEY_IS_UPDATE, isUpdate)
            }
            CommonActivity.start(activity, TAG, params)
        }

        fun startForResult(fragment: Fragment, isUpdate: Boolean) {
            val params = Bundle().apply {
                putBoolean(KEY_IS_UPDATE, isUpdate)
            }
            // The caller receives under request code 16 whatever result this screen last set.
            CommonActivity.startFromFragmentForResult(fragment, TAG, 16, params)
        }
    }


    /**
     * Assigned in onPrepare. Reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var userInfo: UserInfo

    /**
     * One client instance serves both the profile fetch and the profile update.
     */
    private val publisherStore = ApiClient()


    override fun onPrepare(savedInstanceState: Bundle?) {
        super.onPrepare(savedInstanceState)
        // Set first so that leaving without a successful save or upload reports RESULT_CANCELED.
        hostActivity.setResult(Activity.RESULT_CANCELED)
        userInfo = AccountManager.getCurrentUser(requireContext())
            ?: throw RuntimeException("user_not_found")
    }


    private fun saveProfile() {
        val nickname = binding.g.text.toString()
        // Whitespace-only input counts as empty. The error shows for 1000 ms, is then cleared by
        // the posted callback, and no request is sent.
        if (nickname.isBlank()) {
            binding.k.error = getString(R.string.nickname_cannt_be_empty)
            binding.root.postDelayed({
                binding.k.error = null
            }, 1000L)
            return
        }
        val loading = getString(R.string.loading_unit)
        showProgress(loading)
        val motto = binding.f.text.toString()
        val weibo = binding.h.text.toString()
        val coolapk = binding.e.text.toString()
        // The avatar is read from userInfo at save time, so an avatar uploaded earlier on this
        // screen is included.
        val profile = UserProfile(
            userInfo.uniqueId,
            nickname,
            motto,
            userInfo.avatar,
            coolapk,
            weibo
        )
        val context = requireContext()

        SimpleAsync<Boolean?>(context) {
            publisherStore.updatePublisher(profile)
        }.postResultSafely {
            dismissProgress()
            // Only a true result reports success, sets RESULT_OK and closes the screen.
            showToast(getString(if (it) R.string.edit_info_success else R.string.unknown_error))
            if (it != null && it) {
                hostActivity.setResult(Activity.RESULT_OK)
                // With a null uniqueId this returns early. The result is already RESULT_OK, but
                // the user is not refreshed and the screen stays open.
                val userId = userInfo.uniqueId ?: return@postResultSafely
                AccountManager.refreshUser(userId)
                hostActivity.finish()
            }
        }.setErrorHandler {
            dismissProgress()
            showToast(resolveErrorMessage(it.message, context))
        }
    }

    /**
     * Create mode makes no network call: only the avatar and the nickname are filled, from the
     * local account.
     */
    private fun bindUserInfo() {
        gone(binding.d)
        AvatarCache.load(
            requireContext(),
            userInfo.avatar,
            binding.c
        )
        binding.g.setText(userInfo.nickname)
    }

    private fun loadPublisher() {
        val context = requireContext()
        // If the fetch fails, the screen shows the error and closes, so update mode never shows an
        // unfilled form.
        SimpleAsync(context) {
            publisherStore.fetchPublisher(userInfo.uniqueId)
        }.postResultSafely {
            binding.g.setText(it!!.nickname)
            binding.f.setText(it.motto)
            binding.h.setText(it.weiboUrl)
            binding.e.setText(it.cookapkUrl)
            gone(binding.d)
        }.setErrorHandler {
            showToast(resolveErrorMessage(it.message, context))
            hostActivity.finish()
            gone(binding.d)
        }
    }


    private fun requestPickAvatar() {

        // The picker opens only after the storage permissions are granted. Request code 0 belongs
        // to the permission request, not to the picker.
        checkAndRequestPermissions(
            getString(R.string.request_external_storage_tip),
            0,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) {
            Matisse
                .from(this)
                .choose(
                    MimeType.of(
                        MimeType.JPEG,
                        MimeType.PNG,
                        MimeType.BMP,
                        MimeType.WEBP
                    )
                )
                .countable(false)
                .gridExpectedSize(
                    resources.getDimensionPixelSize(R.dimen.gridExpectedSize)
                )
                .theme(R.style.Matisse_Dracula)
                .maxSelectable(1)
                .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                .thumbnailScale(0.85f)
                .imageEngine(ImageLoaderAdapter())
                .forResult(1)
            // Registered under the same code 1 passed to forResult, so the picker's result reaches
            // this callback. With maxSelectable(1), only the first URI matters, and an empty
            // result does nothing.
            registerResultAction(1) { isOk, intent ->
                if (isOk) {
                    val result = Matisse.obtainResult(intent)
                    val uri = result.firstOrNull()
                    if (uri == null) return@registerResultAction
                    uploadAvatar(uri)
                }
            }
        }
    }

    private fun uploadAvatar(uri: Uri) {
        showProgress(getString(R.string.uploading))
        val context = requireContext()
        SimpleAsync(context) {
            // A null bitmap throws, which sends the whole task to the error handler instead of
            // uploading.
            val bitmap = ImageLoader.fetchBitmap(context, uri, 200)
                ?: throw RuntimeException("no image")
            val file = AvatarCache.saveBitmap(context, bitmap)
            val token = ApiManager.getFileToken(userInfo.avatar ?: "")
            val configuration = Configuration.Builder().useHttps(true).build()
            val uploadManager = UploadManager(configuration)
            // The file is stored under the user's uniqueId as its key, which is why the avatar
            // field is then set to that same id.
            val response = uploadManager.syncPut(file, userInfo.uniqueId, token, null)
            if (response.isOK) {
                userInfo.avatar = userInfo.uniqueId
                // The first save reports the remote modify time, the second stores it.
                val remoteModifyTime = ApiManager.saveUserInfo(userInfo)
                // If the server returns no modify time, the device clock is used instead.
                userInfo.modifyTime = remoteModifyTime ?: System.currentTimeMillis()
                ApiManager.saveUserInfo(userInfo)
                AccountManager.saveUser(userInfo)
            }
            // The response is returned whether or not it succeeded. The UI side checks isOK and
            // shows its error text when the upload failed.
            response
        }.postResultSafely {
            dismissProgress()
            if (it.isOK) {
                AvatarCache.load(context, userInfo.avatar, binding.c)
                // Only in update mode does an avatar upload alone count as a successful result. In
                // create mode the result stays cancelled until a save succeeds.
                if (getArgument<Boolean>(KEY_IS_UPDATE) == true) {
                    hostActivity.setResult(Activity.RESULT_OK)
                }
            } else {
                showToast(it.error)
            }
        }.setErrorHandler {
            dismissProgress()
            // The exception is logged before the readable message is shown.
            error(it.message, it)
            showToast(resolveErrorMessage(it.message, context))
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_edit_publisher
    }

    override fun setupViews(savedInstanceState: Bundle?) {

        binding.m.setNavigationOnClickListener {
            hostActivity.finish()
        }
        binding.b.setOnClickListener {
            saveProfile()
        }

        // In update mode one view is hidden, and the form waits for the remote profile.
        if (getArgument<Boolean>(KEY_IS_UPDATE) == true) {
            gone(binding.n)
            loadPublisher()
        } else {
            bindUserInfo()
        }

        binding.c.setOnClickListener {
            requestPickAvatar()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


}
