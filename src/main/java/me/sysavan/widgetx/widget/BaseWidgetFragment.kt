/*
 * Base fragment for widget editing screens. In onPrepare it hands itself to the host activity as
 * its widgetCreator and reads widgetId from its arguments, so that step must run before either is
 * used. The dialog, popup, selector and image-picking helpers each register a result handler under
 * a request code (2, 22, 10 or 1) and pass the chosen WidgetAction or Uri list to a caller's
 * callback. process() gates on canProcess(), runs processAndSaveWidget through SimpleAsync, then
 * calls processWidget on success, or handleError on failure.
 */
package me.sysavan.widgetx.widget

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import androidx.annotation.MainThread
import androidx.annotation.WorkerThread
import androidx.databinding.ViewDataBinding
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import app.io.HashUtils
import app.util.CacheUtils
import app.util.FileStore
import app.util.booleanToInt
import app.util.error
import app.util.selectIfTrue
import app.analytics.ActionLabels
import app.analytics.UmengAnalytics as AnalyticsTracker
import app.media.ImageLoaderAdapter
import app.creator.WidgetCreator as Processable
import app.widget.config.ActionConfig
import me.sysavan.base.common.CommonDialogFragment
import me.sysavan.base.common.PermissionFragment
import me.sysavan.widgetx.R
import me.sysavan.widgetx.ui.common.SelectorActivity
import me.sysavan.widgetx.ui.common.fragments.ActionTypeSelectDialog
import me.sysavan.widgetx.ui.common.fragments.actionselector.SelectActionFragment
import me.sysavan.widgetx.ui.popups.PopupListFragment
import app.entity.WidgetAction
import async.SimpleAsync

abstract class BaseWidgetFragment<D : ViewDataBinding> :
    PermissionFragment<BaseWidgetActivity, D>(), Processable {
    /**
     * Stays 0 until onPrepare reads the argument.
     */
    var widgetId: Int = 0

    companion object {
        /**
         * Bundle key that onPrepare reads the widget id from.
         */
        const val APP_WIDGET_ID = "appWidgetId"
    }

    override fun onPrepare(savedInstanceState: Bundle?) {
        super.onPrepare(savedInstanceState)
        // Registers this fragment with the host activity so the activity can reach process().
        hostActivity.widgetCreator = this
        // requireArguments() throws if the fragment has no arguments. A missing key yields
        // Bundle's default of 0.
        widgetId = requireArguments().getInt(APP_WIDGET_ID)
    }
    

    /**
     * 通用错误处理
     */
    open fun handleError(e: Exception, context: Context) {
        // Logs the exception, dismisses the progress that process() shows, then shows the same
        // generic unknown-error toast whatever the exception was.
        error(this, e.message, e)
        dismissProgress()
        val notSupport = context.getString(R.string.unknown_error)
        showToast(notSupport)
    }

    fun launchActionSelector(type: Int, callback:(WidgetAction?)->Unit){
        // Request code 2 must match the SelectorActivity.launch call below.
        registerResultAction(2) { success, data ->
            if (success && data != null) {
                val action = SelectActionFragment.getActionResult(data)
                if (action != null) {
                    // Marks the action for saving only when it has no id and its type is not among
                    // ActionConfig.getTypes().
                    action.needSave =
                        action.id == null && !ActionConfig.getTypes().contains(action.type)
                    callback(action)
                    // The callback has already run, so a null type skips only the analytics event.
                    val actionType = action.type ?: return@registerResultAction
                    // Labels are indexed by action type. getOrNull returns null for a type outside
                    // the list, and then no event is sent.
                    val label = ActionLabels.getLabels().getOrNull(actionType)
                    if (label != null) {
                        AnalyticsTracker.track(
                            hostActivity, label, "label_select_action"
                        )
                    }
                }
            }
        }
        val args = Bundle().apply {
            putInt("WidgetActionType", type)
        }
        SelectorActivity.launch(
            this, 2,
            getString(R.string.action), args
        )
    }

    fun launchPopupPicker(callback:(WidgetAction?)->Unit){
        // Request code 22 pairs with the launch below. A failed or empty result never calls the
        // callback.
        registerResultAction(22) { success, data ->
            if (success) {
                data ?: return@registerResultAction
                val popupId = PopupListFragment.getPopupId(data)
                // Type 11 is the same value whose dialog branch opens this picker. The popup id is
                // stored as a string in data.
                val action = WidgetAction(
                    type = 11,
                    description = getString(R.string.popups),
                    data = popupId.toString()
                )
                callback(action)
            }
        }
        SelectorActivity.launch(
            this, 22,
            getString(R.string.popups), Bundle()
        )
    }

    open fun showActionTypeDialog(origin: WidgetAction?, items: Array<Int>, callback: (WidgetAction?) -> Unit) {
        // When origin is non-null, -1 is prepended so the dialog offers removal. For example,
        // items [0, 7] become [-1, 0, 7].
        val actionTypes = (origin != null).selectIfTrue(arrayOf(-1) + items, items)
        // Types -1, 0, 7, 8, 9 and 11 are built or picked here. Any other type goes to the full
        // action selector.
        ActionTypeSelectDialog.newInstance(actionTypes){ actionType->
            when (actionType) {
                -1 -> {
                    // Passing null to the callback clears the existing action.
                    callback(null)
                    AnalyticsTracker.track(hostActivity, "remove_action", "label_select_action")
                }
                0 -> {
                    val viewOrigin = WidgetAction(
                        type = 0,
                        description = getString(R.string.view_origin),
                        data = null,
                        createTime = System.currentTimeMillis(),
                        modifyTime = System.currentTimeMillis()
                    )
                    callback(viewOrigin)
                    AnalyticsTracker.track(hostActivity, "normal_view_origin", "label_select_action")
                }
                7 -> {
                    val next = WidgetAction(
                        type = 7,
                        description = getString(R.string.show_next),
                        data = null,
                        createTime = System.currentTimeMillis(),
                        modifyTime = System.currentTimeMillis()
                    )
                    callback(next)
                    AnalyticsTracker.track(hostActivity, "normal_show_next", "label_select_action")
                }
                8 -> {
                    val mimeTypes: Set<MimeType> = MimeType.ofImage()
                    // Only the first picked image is used, because selectImage forwards the first
                    // Uri.
                    selectImage(mimeTypes) { uri ->
                        val hash = HashUtils.md5Stream(hostActivity.contentResolver.openInputStream(uri))
                        val destination = CacheUtils.copyUriToCache(hostActivity, hash, uri)
                        val imageAction = WidgetAction(
                            type = 8,
                            description = getString(R.string.view_other_image),
                            data = destination,
                            createTime = System.currentTimeMillis(),
                            modifyTime = System.currentTimeMillis()
                        )
                        
                        callback(imageAction)
                    }
                }
                11 -> {
                    // The popup picker reports through the same callback.
                    launchPopupPicker(callback)
                }
                9 -> {
                    val refreshAction = WidgetAction(
                        type = 9,
                        description = getString(R.string.refresh_text),
                        data = null,
                        createTime = System.currentTimeMillis(),
                        modifyTime = System.currentTimeMillis()
                    )
                    callback(refreshAction)
                    AnalyticsTracker.track(hostActivity, "advance_refresh_text", "label_select_action")
                }
                else -> {
                    // The chosen type is forwarded to the selector as the WidgetActionType
                    // argument.
                    launchActionSelector(actionType, callback)
                }
            }
        }.show(requireFragmentManager(), null)
    }

    /**
     * 从系统图片管理器中选择图片
     */
    fun pickContentImages(mimeTypes: ArrayList<String>, callback:(List<Uri>)->Unit) {
        val intent = Intent(Intent.ACTION_PICK)
        // Joins the MIME types with semicolons, so ["image/png", "image/jpeg"] becomes
        // "image/png;image/jpeg". The list must be non-empty, because reduce throws on an empty
        // list.
        intent.type = mimeTypes.reduce { acc, s -> "$acc;$s" }
        // Request code 10 is shared with pickResourceImages.
        startActivityForResult(
            Intent.createChooser(intent, getString(R.string.select_image)),
            10
        )
        registerResultAction(10) { success, data ->
            if (success){
                data ?: return@registerResultAction
                // Only the single Uri in the result's data is delivered, as a one-element list.
                val uri = data.data
                if (uri != null) {
                    callback(listOf(uri))
                }
            }
        }
    }

    /**
     * 从应用自带图片管理器中选择图片
     */
    fun pickResourceImages(mimeTypes: ArrayList<String>, max: Int, callback: (List<Uri>) -> Unit) {
        // Passes the MIME types to the selector under "mime_type".
        val pick = Bundle().apply {
            putStringArrayList("mime_type", mimeTypes)
        }
        SelectorActivity.launch(
            this,
            10,
            getString(R.string.select_image),
            pick,
            max <= 1
        )
        // The selector returns its picks in an extra (ImageSelectorFragment.parseResultUris).
        registerResultAction(10, ImagePickCallback(callback))
    }

    fun selectImageFromStorage(mimeTypes: Set<MimeType>, max: Int = 1, callback:(List<Uri>)->Unit) {
        val tip = getString(R.string.request_external_storage_tip)
        // The Matisse picker is opened inside the block given to checkAndRequestPermissions, after
        // the storage permissions are requested with code 0.
        checkAndRequestPermissions(
            tip,
            0,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) {
            // Allows up to max selections and opens the picker with result code 1.
            Matisse.from(this)
                .choose(mimeTypes)
                .countable(false)
                .gridExpectedSize(resources.getDimensionPixelSize(R.dimen.gridExpectedSize))
                .countable(max > 1)
                .maxSelectable(max)
                .theme(R.style.Matisse_Dracula)
                .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                .thumbnailScale(0.85f)
                .imageEngine(ImageLoaderAdapter())
                .forResult(1)
            // Request code 1 matches the forResult(1) call above.
            registerResultAction(1) { success, data ->
                if (success && data != null) {
                    // Matisse returns its picks in an extra, not as the intent's data.
                    callback(Matisse.obtainResult(data))
                }
            }
        }
    }

    /**
     * 从资源中选择图片（应用图片或者系统图片）
     */
    open fun selectImageInternal(
        mimeTypes: Set<MimeType>,
        max: Int = 1,
        callback:(List<Uri>)->Unit = {}
    ) {
        // Offers the app's own images only if the origin directory exists and lists at least one
        // entry. A null listing counts as empty.
        if (FileStore.getOriginDir(hostActivity).run { exists() && list()?.isNotEmpty() == true }) {
            CommonDialogFragment.newInstance {
                AlertDialog.Builder(hostActivity)
                    .setItems(R.array.image_select_type) { _, which ->
                        when (which) {
                            // The which indexes follow the order of the image_select_type array:
                            // storage, system content, then app resources.
                            0 -> {
                                // 读取本地文件系统
                                selectImageFromStorage(mimeTypes, max, callback)
                                AnalyticsTracker.track(
                                    hostActivity, "select_image_from_file",
                                    "label_select_image"
                                )
                            }
                            1 -> {
                                // 从系统的图片管理器中选择
                                pickContentImages(ArrayList(mimeTypes.map { it.toString() }), callback)
                                AnalyticsTracker.track(
                                    hostActivity, "select_image_from_content",
                                    "label_select_image"
                                )
                            }
                            else -> {
                                // 从应用自带图片中选择
                                pickResourceImages(ArrayList(mimeTypes.map { it.toString() }), max, callback)
                                AnalyticsTracker.track(
                                    hostActivity, "select_image_from_resource",
                                    "label_select_image"
                                )
                            }
                        }
                    }
                    .create()
            }.show(hostActivity.supportFragmentManager, null)
        } else {
            CommonDialogFragment.newInstance {
                AlertDialog.Builder(hostActivity)
                    .setItems(R.array.image_select_type_without_resource) { _, which ->
                        when (which) {

                            // Without the resource option, index 0 opens storage and any other
                            // index opens the system content picker.
                            0 -> {
                                // 读取本地文件系统
                                selectImageFromStorage(mimeTypes, max, callback)
                                AnalyticsTracker.track(
                                    hostActivity, "select_image_from_file",
                                    "label_select_image"
                                )
                            }
                            else -> {
                                // 从系统的图片管理器中选择
                                pickContentImages(ArrayList(mimeTypes.map { it.toString() }), callback)
                                AnalyticsTracker.track(
                                    hostActivity, "select_image_from_resource",
                                    "label_select_image"
                                )
                            }
                        }
                    }
                    .create()
            }.show(hostActivity.supportFragmentManager, null)
        }
    }

    open fun selectImage(mimeTypes: Set<MimeType>, onSelect: (Uri) -> Unit) {
        // Empty results never reach onSelect, and with the default max of 1 at most one Uri
        // arrives.
        selectImageInternal(mimeTypes, callback = { uris -> uris.firstOrNull()?.let(onSelect) })
    }

    /**
     * Gate for process(). When it returns false, nothing runs and the callback is never called.
     */
    abstract fun canProcess():Boolean

    /**
     * Called after processAndSaveWidget succeeds, so it can rely on the saved state. It receives
     * the caller's callback.
     */
    @MainThread
    @Throws(Exception::class)
    abstract fun processWidget(callback: (Int, Boolean) -> Unit)

    /**
     * Does the heavy work and persistence handed to SimpleAsync.
     */
    @WorkerThread
    abstract fun processAndSaveWidget()

    /**
     * When canProcess() returns false, process() does nothing, shows no progress and never calls
     * the callback.
     */
    override fun process(callback: (Int, Boolean) -> Unit){
        if (canProcess()) {
            // Progress is shown before the async work starts. handleError dismisses it on failure.
            showProgress(getString(R.string.progressing))
            // Captures the activity once, so the error handler uses the same instance the work
            // started with.
            val hostActivity = this.hostActivity
            SimpleAsync(hostActivity, this::processAndSaveWidget)
                .postResultSafely { processWidget(callback) }
                .setErrorHandler { handleError(it, hostActivity) }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
