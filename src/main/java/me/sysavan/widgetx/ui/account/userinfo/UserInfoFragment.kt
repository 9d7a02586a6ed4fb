/*
 * Shows the signed-in user's profile and lets them edit it. loadUserInfo fetches the profile,
 * fills the views, and wires the per-field click handlers inside its success callback, so those
 * handlers run only after userInfo is set. The nickname, password and phone dialogs hand back a
 * new UserInfo that replaces the shared field and set RESULT_OK on the host so the caller knows to
 * refresh. The avatar path runs from the permission check to the Matisse picker to uploadAvatar,
 * which uploads the image and saves the profile. WeChat binding sets awaitingWechatAuth so
 * onResume reloads quietly on return, and a failed load closes the screen.
 */
package me.sysavan.widgetx.ui.account.userinfo

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.net.Uri
import android.os.Bundle
import app.account.AccountManager
import app.entity.UserInfo
import app.io.ImageLoader
import app.media.ImageLoaderAdapter
import app.net.ApiManager
import app.util.AvatarCache
import app.util.error
import app.net.resolveErrorMessage
import async.SimpleAsync
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import com.qiniu.android.storage.Configuration
import com.qiniu.android.storage.UploadManager
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import me.sysavan.base.common.PermissionFragment
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.FragmentUserInfoBinding
import me.sysavan.widgetx.ui.common.CommonActivity

class UserInfoFragment : PermissionFragment<CommonActivity, FragmentUserInfoBinding>() {
    /**
     * Assigned first in loadUserInfo's success callback and replaced by the dialog callbacks; the
     * click handlers and uploadAvatar all read this one shared instance.
     */
    lateinit var userInfo: UserInfo

    // 标记用户是否从微信授权页面返回，用于页面重新可见时刷新绑定状态
    private var awaitingWechatAuth = false

    override fun setupViews(savedInstanceState: Bundle?) {
        loadUserInfo()
        viewBinding.i.setNavigationOnClickListener {
            requireHostActivity().finish()
        }
        // 退出登录
        viewBinding.b.setOnClickListener {
            // RESULT_OK tells the launching screen that the account state changed before this
            // screen closes.
            AccountManager.logout()
            requireHostActivity().setResult(Activity.RESULT_OK)
            requireHostActivity().finish()
        }
        // 注销
        viewBinding.a.setOnClickListener {
            DeleteAccountDialogFragment.create(userInfo).show(childFragmentManager, null)
        }
    }

    override fun getLayoutId(): Int = R.layout.fragment_user_info

    companion object {
        const val TAG = "UserInfoFragment"

        @JvmStatic
        fun newInstance(): UserInfoFragment = UserInfoFragment()
    }

    /**
     * 绑定微信
     * 跳转微信授权页面
     */
    private fun bindWechat() {
        // Set before leaving for WeChat, so the next onResume knows to reload the binding state.
        awaitingWechatAuth = true
        val api = WXAPIFactory.createWXAPI(requireContext(), "YOUR_WECHAT_APP_ID")
        if (api.isWXAppInstalled) {
            api.registerApp("YOUR_WECHAT_APP_ID")
            val req = SendAuth.Req()
            // The scope asks WeChat for user-info authorization, and the state value is echoed
            // back in the auth response.
            req.scope = "snsapi_userinfo"
            req.state = "bind"
            api.sendReq(req)
        } else {
            showToast(getString(R.string.wechat_not_found))
        }
    }

    override fun onResume() {
        super.onResume()
        // 从微信授权页面返回后，刷新用户信息
        if (awaitingWechatAuth) {
            // Reloads without a progress dialog; loadUserInfo clears the flag, so each return from
            // WeChat triggers one reload.
            loadUserInfo(false)
        }
    }

    /**
     * 检查是否可以解绑微信：必须有密码或手机号
     */
    private fun canUnbindWechat(): Boolean {
        // password is a nullable Boolean, so null counts as no password. Example: password null
        // and phoneNumber "  " gives false.
        return userInfo.password == true || !userInfo.phoneNumber.isNullOrBlank()
    }

    private fun loadUserInfo(showLoading: Boolean = true) {
        // Cleared at the start so the reload does not repeat on later resumes.
        awaitingWechatAuth = false
        if (showLoading) {
            showProgress(getString(R.string.get_user_info))
        }
        SimpleAsync(requireHostActivity()) {
            ApiManager.getUserProfile()
        }.postResultSafely {
            if (showLoading) {
                dismissProgress()
            }
            userInfo = it!!
            val currentUserInfo = AccountManager.currentUserInfo()
            // The profile response is not used for the id; it is copied from the locally stored
            // account and becomes null when no account is stored.
            userInfo.id = currentUserInfo?.id
            AvatarCache.instance.load(requireContext(), userInfo.avatar, viewBinding.c)
            viewBinding.j.text = userInfo.nickname
            viewBinding.k.text =
                    if (userInfo.password == true) {
                        getString(R.string.click_and_change)
                    } else {
                        getString(R.string.click_and_set)
                    }
            // Masks characters 3 to 6, so "13812345678" shows as "138****5678". This needs at
            // least 7 characters, and a null number falls back to the set prompt.
            viewBinding.l.text = userInfo.phoneNumber?.replaceRange(3, 7, "****")
                ?: getString(R.string.click_and_set)
            // These listeners are set again on every reload, replacing the previous ones so they
            // capture the latest state.
            viewBinding.e.setOnClickListener {
                ChangeNicknameDialog.create(userInfo) { success: Boolean, newUserInfo: UserInfo ->
                    if (success) {
                        userInfo = newUserInfo
                        viewBinding.j.text = newUserInfo.nickname
                        requireHostActivity().setResult(Activity.RESULT_OK)
                    }
                }.show(fragmentManager!!, null)
            }
            viewBinding.f.setOnClickListener {
                ChangePasswordDialog.create(userInfo) { changed, newUserInfo ->
                    if (changed) {
                        userInfo = newUserInfo
                        viewBinding.k.text =
                                if (userInfo.password == true) {
                                    getString(R.string.click_and_change)
                                } else {
                                    getString(R.string.click_and_set)
                                }
                        requireHostActivity().setResult(Activity.RESULT_OK)
                    }
                }.show(fragmentManager!!, null)
            }
            viewBinding.g.setOnClickListener {
                ChangePhoneNumberDialog.newInstance(userInfo) { changed, newUserInfo ->
                    if (changed) {
                        userInfo = newUserInfo
                        viewBinding.l.text = newUserInfo.phoneNumber?.replaceRange(3, 7, "****")
                                ?: getString(R.string.click_and_set)
                        requireHostActivity().setResult(Activity.RESULT_OK)
                    }
                }.show(fragmentManager!!, null)
            }
            viewBinding.d.setOnClickListener {
                pickAvatar()
            }
            // 微信绑定状态
            viewBinding.m.setText(
                if (userInfo.wechat.isNullOrBlank()) R.string.unbound else R.string.bound
            )
            // 可以解绑时改变文字颜色以提示可点击
            if (canUnbindWechat()) {
                // The color is applied only when unbinding is allowed; otherwise the layout's
                // color stays.
                viewBinding.m.setTextColor(resources.getColor(R.color.advance_wechat))
            }
            viewBinding.h.setOnClickListener {
                if (userInfo.wechat.isNullOrBlank()) {
                    bindWechat()
                } else {
                    if (canUnbindWechat()) {
                        confirmUnbindWechat()
                    }
                    // 没有密码和手机号时不做任何操作
                }
            }

        }.setErrorHandler {
            // On failure the screen closes, because the views depend on a loaded userInfo.
            if (showLoading) {
                dismissProgress()
            }
            showToast(resolveErrorMessage(it.message, requireHostActivity()))
            requireHostActivity().finish()
        }
    }

    private fun pickAvatar() {
        // Request code 0 goes with the permission request, and the trailing block opens the
        // picker.
        checkAndRequestPermissions(getString(R.string.request_external_storage_tip),
            0, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE) {

            // Limits the picker to a single JPEG, PNG, BMP or WEBP image. Request code 1 here must
            // match registerResultAction(1) below.
            Matisse.from(this@UserInfoFragment)
                .choose(MimeType.of(MimeType.JPEG, MimeType.PNG, MimeType.BMP, MimeType.WEBP))
                .countable(false)
                .gridExpectedSize(resources.getDimensionPixelSize(R.dimen.gridExpectedSize))
                .theme(R.style.Matisse_Dracula)
                .maxSelectable(1)
                .restrictOrientation(-1)
                .thumbnailScale(0.85f)
                .imageEngine(ImageLoaderAdapter())
                .forResult(1)
            // Registered after forResult, but the result arrives later, so the handler is in place
            // by then. Only the first selected Uri is uploaded.
            registerResultAction(1) { resultOk, it ->
                if (resultOk) {
                    Matisse.obtainResult(it).also { list ->
                        list.firstOrNull()?.apply {
                            uploadAvatar(this)
                        }
                    }
                }
            }
        }
    }

    /**
     * The unbind action sits on the negative button and cancel on the positive one.
     */
    private fun confirmUnbindWechat() {
        val context = requireContext()
        AlertDialog.Builder(context)
            .setMessage(getString(R.string.unbind_wechat_message))
            .setNegativeButton(R.string.unbind) { _, _ ->
                SimpleAsync(context) {
                    ApiManager.unbindWechat()
                }.postResultSafely {
                    // If the fragment is no longer visible, the callback returns before touching
                    // the views. Otherwise the profile is reloaded whether or not the unbind
                    // succeeded.
                    if (!isVisible) return@postResultSafely
                    if (!it) {
                        showToast(getString(R.string.unbind_failed))
                    } else {
                        viewBinding.m.text = getString(R.string.unbound)
                    }
                    loadUserInfo(false)
                }.setErrorHandler {
                    if (!isVisible) {
                        return@setErrorHandler
                    }
                    showToast(resolveErrorMessage(it.message, context))
                }
            }
            .setPositiveButton(R.string.cancel, null)
            .show()
    }

    private fun uploadAvatar(image: Uri) {
        showProgress(getString(R.string.uploading))
        SimpleAsync(requireContext()) {
            // A null bitmap throws, which routes the failure to the error handler below.
            val bitmap = ImageLoader.fetchBitmap(requireContext(), image, 200)
                ?: throw RuntimeException("no image")
            val tmpFile = AvatarCache.instance.saveBitmap(requireContext(), bitmap)
            // The current avatar, or an empty string when there is none, is passed to get the
            // value used as the upload token.
            var key = ApiManager.getFileToken(userInfo.avatar.orEmpty())
            val config = Configuration.Builder().useHttps(true).build()
            val uploadManager = UploadManager(config)
            // syncPut blocks this background thread. The file is stored under uniqueId, and the
            // value from getFileToken goes in the upload-token position.
            val response = uploadManager.syncPut(tmpFile, userInfo.uniqueId, key, null)
            if (response.isOK) {
                // 成功后把 uniqueId 作为 avatar 字段写回云端
                userInfo.avatar = userInfo.uniqueId
                // The first save returns a server time that becomes modifyTime, with the local
                // clock as fallback. The profile is then saved again carrying that time, and the
                // local account copy is updated.
                val time = ApiManager.saveUserInfo(userInfo)
                userInfo.modifyTime = time ?: System.currentTimeMillis()
                ApiManager.saveUserInfo(userInfo)
                AccountManager.updateUserInfo(userInfo)
            }
            // The response is returned whether or not it succeeded, so the UI callback can choose
            // between refreshing and showing its error.
            response
        }.postResultSafely {
            dismissProgress()
            if (it.isOK) {
                // Reloads from userInfo.avatar, which now holds uniqueId.
                AvatarCache.instance.load(requireContext(), userInfo.avatar, viewBinding.c)
                requireHostActivity().setResult(Activity.RESULT_OK)
            } else {
                showToast(it.error)
            }
        }.setErrorHandler {
            dismissProgress()
            // Logs the exception before showing a readable message.
            error(it.message, it)
            showToast(resolveErrorMessage(it.message, requireContext()))
        }
    }
}
