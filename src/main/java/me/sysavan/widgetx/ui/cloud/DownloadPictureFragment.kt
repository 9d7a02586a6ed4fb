/*
 * Shows a downloadable item's preview, author avatar and text from a DownloadModel passed in the
 * fragment arguments, and lets the user start the download or open the author's Coolapk and Weibo
 * pages. onPrepare reads the model before setupViews binds it, so every later method relies on
 * downloadModel being set. While attached, the fragment is subscribed to the event bus. Each
 * DownloadEvent may show a success toast and always refreshes shareButton, whose state
 * updateDownloadButton derives from the file cache and DownloadService's in-progress list. launch
 * packs the model into a Bundle and opens this fragment inside CommonActivity.
 */
package me.sysavan.widgetx.ui.cloud

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.fragment.app.Fragment
import async.SimpleAsync
import app.event.DownloadEvent
import app.event.EventBusHelper
import app.io.ImageLoader
import kotlin.jvm.JvmStatic
import me.sysavan.base.BaseFragment
import me.sysavan.base.common.CommonDialogFragment
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.FragmentDownloadPictureBinding
import me.sysavan.widgetx.service.foreground.DownloadService
import me.sysavan.widgetx.ui.common.CommonActivity
import app.model.DownloadModel
import app.net.ApiManager
import org.greenrobot.eventbus.Subscribe
import app.util.DownloadStarter
import app.util.FileStore
import app.util.ImageUrlBuilder

class DownloadPictureFragment : BaseFragment<CommonActivity, FragmentDownloadPictureBinding>() {
    /**
     * Assigned only in onPrepare; reading it before then throws because it is lateinit.
     */
    lateinit var downloadModel: DownloadModel

    override fun onPrepare(savedInstanceState: Bundle?) {
        super.onPrepare(savedInstanceState)
        // A missing argument finishes the host activity and returns without assigning
        // downloadModel.
        val model = getArgument(ARG_MODEL) as DownloadModel?
        model ?: let {
            hostActivity.finish()
            return
        }
        downloadModel = model
    }

    override fun setupViews(savedInstanceState: Bundle?) {
        // 把url塞到ImageView里
        val previewUrl = downloadModel.previewUrl ?: return
        // A null previewUrl returns just above, so the avatar, texts, click listeners and button
        // state are then never set up; otherwise a resized preview is requested with 450 as the
        // size argument.
        val previewUri = Uri.parse(ImageUrlBuilder.buildResizeUrl(previewUrl, 450))
        ImageLoader.loadUri(binding.iv, previewUri)

        // 获取头像
        val avatar = downloadModel.avatar
        avatar?.let {
            // Resolves the avatar id to a URL off the main thread through ApiManager. The image is
            // loaded only through postResultSafely, and errors fall into the empty handler.
            SimpleAsync(requireContext()) {
                ApiManager.getFileUrl(it)
            }.postResultSafely {
                ImageLoader.loadUri(binding.ivAvatar, Uri.parse(it))
            }.setErrorHandler {
            }
        }

        binding.descriptionView.text = downloadModel.description
        binding.mottoView.text = downloadModel.motto
        binding.nicknameView.text = downloadModel.nickname
        binding.toolbar.setNavigationOnClickListener {
            hostActivity.finish()
        }
        binding.downloadButton.setOnClickListener {
            showShareDialog(downloadModel)
        }
        binding.shareButton.setOnClickListener {
            showDownloadDialog(downloadModel)
        }
        updateDownloadButton()
    }

    // 注册下载消息回调
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Registering here and unregistering in onDetach limits event delivery to while the
        // fragment is attached, which the requireContext call in updateDownloadButton also needs.
        EventBusHelper.EventBus.register(this)
    }

    override fun onDetach() {
        super.onDetach()
        EventBusHelper.EventBus.unregister(this)
    }

    @Subscribe
    fun onEvent(event: DownloadEvent) {
        // The toast needs isSuccess true and isFailed false together, but the button is refreshed
        // on every event, failures included.
        if (!event.isFailed && event.isSuccess) {
            showToast(getString(R.string.download_success))
        }
        updateDownloadButton()
    }

    // 显示下载对话框
    private fun showDownloadDialog(downloadModel: DownloadModel) {
        val context = requireContext()

        // 构造两个数组用来显示要关注的
        val names = arrayListOf<String>()
        // names and urls are filled in step, so the dialog's item index which points to the
        // matching URL. Coolapk comes before Weibo when both are present.
        val urls = arrayListOf<String>()
        // 检查酷安
        downloadModel.cookapkUrl?.also {
            if (it.isNotEmpty()) {
                urls.add(it)
                names.add(getString(R.string.focus_in_coolapk))
            }
        }
        // 检查微博
        downloadModel.weiboUrl?.also {
            if (it.isNotEmpty()) {
                urls.add(it)
                names.add(getString(R.string.focus_in_weibo))
            }
        }
        // With no follow links the download starts at once without a dialog. The button is
        // disabled so it cannot be started twice before an event refreshes it.
        if (names.isEmpty()) {
            DownloadStarter(context).startDownload(downloadModel)
            binding.shareButton.isEnabled = false
            return
        }

        fun openUrl(urls: List<String>, di: DialogInterface, which: Int) {
            val url = urls[which]
            val uri = Uri.parse(url).takeIf { it.scheme.isNullOrBlank().not() }
                ?: Uri.parse("http://$url")
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        }

        // Runs only from the dialog's positive button. Tapping a list item just opens the link
        // through openUrl and starts nothing.
        fun downloadAfterFocus(downloadModel: DownloadModel, di: DialogInterface, which: Int) {
            DownloadStarter(this.requireContext()).startDownload(downloadModel)
            binding.shareButton.isEnabled = false
        }

        CommonDialogFragment.newInstance().apply {
            // The provider closes over the lists built above, so CommonDialogFragment can build
            // the same AlertDialog whenever it asks for it.
            setDialogProvider {
                val names = names
                val urls = urls
                AlertDialog.Builder(context)
                    .setTitle(R.string.download_after_focus_message)
                    .setItems(names.toTypedArray()) { di, which ->
                        openUrl(urls, di, which)
                    }
                    .setPositiveButton(R.string.download_after_focus_confirm) { di, which ->
                        downloadAfterFocus(downloadModel, di, which)
                    }
                    .create()
            }
        }.show(childFragmentManager, null)
    }

    // 显示分享对话框
    private fun showShareDialog(downloadModel: DownloadModel) {
        val context = requireContext()

        // 构造两个数组用来显示要关注的
        val names = arrayListOf<String>()
        val urls = arrayListOf<String>()
        // 检查酷安
        downloadModel.cookapkUrl?.also {
            if (it.isNotEmpty()) {
                urls.add(it)
                names.add(getString(R.string.focus_in_coolapk))
            }
        }
        // 检查微博
        downloadModel.weiboUrl?.also {
            if (it.isNotEmpty()) {
                urls.add(it)
                names.add(getString(R.string.focus_in_weibo))
            }
        }
        // Unlike showDownloadDialog, having no links here only shows a toast and does nothing
        // else.
        if (names.isEmpty()) {
            showToast(getString(R.string.sharer_dont_has_url))
            return
        }

        fun openUrl(urls: List<String>, di: DialogInterface, which: Int) {
            val url = urls[which]
            val uri = Uri.parse(url).takeIf { it.scheme.isNullOrBlank().not() }
                ?: Uri.parse("http://$url")
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        }

        CommonDialogFragment.newInstance().apply {
            setDialogProvider {
                val names = names
                val urls = urls
                AlertDialog.Builder(context)
                    .setItems(names.toTypedArray()) { di, which ->
                        openUrl(urls, di, which)
                    }
                    .create()
            }
        }.show(childFragmentManager, null)
    }

    // 更新下载的按钮
    private fun updateDownloadButton() {
        val ctx = requireContext()
        // Only images and widget packages are checked against the cache; any other type counts as
        // not downloaded.
        val isDownloadedCompleted = when {
            downloadModel.isImage -> FileStore.isOriginCached(downloadModel.downloadUrl, ctx)
            downloadModel.isWpg -> FileStore.isWidgetPackageCached(downloadModel.downloadUrl, ctx)
            else -> false
        }
        // 文件已经在缓存中了
        if (isDownloadedCompleted) {
            binding.downloadProgressBar.hide()
            binding.shareButton.text = getString(R.string.downloaded)
            binding.shareButton.isEnabled = false
            return
        }
        // 文件正在下载中
        if (DownloadService.downloadingFiles?.contains(FileStore.getFileNameFromUrl(downloadModel.downloadUrl)) == true) {
            binding.downloadProgressBar.show()
            binding.shareButton.text = getString(R.string.downloading)
            binding.shareButton.isEnabled = false
        } else {
            binding.downloadProgressBar.hide()
            binding.shareButton.text = getString(R.string.download)
            binding.shareButton.isEnabled = true
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_download_picture
    }

    companion object {

        const val TAG = "DownloadPictureFragment"

        const val ARG_MODEL = "model"

        /**
         * args is stored unchanged. Without ARG_MODEL in it, onPrepare finishes the host activity.
         */
        @JvmStatic
        fun newInstance(args: Bundle?): DownloadPictureFragment {
            val fragment = DownloadPictureFragment()
            fragment.arguments = args
            return fragment
        }

        fun launch(fragment: Fragment, model: DownloadModel) {
            val args = Bundle()
            args.putParcelable(ARG_MODEL, model)
            // TAG tells CommonActivity's launcher which fragment to build, and args becomes that
            // fragment's arguments.
            CommonActivity.LAUNCHER.startFromFragment(fragment, TAG, args)
        }
    }

}
