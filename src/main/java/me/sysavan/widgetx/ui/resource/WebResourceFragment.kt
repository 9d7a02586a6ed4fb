/*
 * A fragment that hosts a WebView built in code, loads an address the user types, and saves
 * images, fonts or widget packages found in pages through DownloadService. setupViews wires the
 * toolbar, the go button and the address field, then creates the WebView inside webContainer. A
 * page download and a long press on an image both lead to showSaveOptions. That dialog's chosen
 * item index selects the target folder in saveResource, which starts the download service. The
 * fragment is registered with EventBusHelper from onAttach to onDetach so onEvent can toast
 * DownloadEvent progress, and the WebView lives from setupViews until onDestroy.
 */
package me.sysavan.widgetx.ui.resource

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.util.Patterns
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.ConsoleMessage
import android.webkit.DownloadListener
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.Snackbar
import app.event.DownloadEvent
import app.event.EventBusHelper
import app.io.KeyboardHelper
import me.sysavan.base.BaseFragment
import me.sysavan.base.common.CommonDialogFragment
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.FragmentWebResourceBinding
import me.sysavan.widgetx.service.foreground.DownloadService
import me.sysavan.widgetx.ui.common.CommonActivity
import me.sysavan.widgetx.view.WebViewCompat
import app.model.DownloadInfo
import org.greenrobot.eventbus.Subscribe
import app.util.FileStore
import app.util.debug
import app.util.error
import app.util.info
import app.view.gone
import app.view.visible

/**
 * 网络资源查看
 */
class WebResourceFragment : BaseFragment<CommonActivity, FragmentWebResourceBinding>(),
    TextView.OnEditorActionListener, DownloadListener, View.OnLongClickListener {
    companion object {
        const val TAG = "WebResourceFragment"

        @JvmStatic
        fun newInstance(): WebResourceFragment = WebResourceFragment().apply {
            arguments = Bundle()
        }

        /**
         * Hands the calling fragment and this class's TAG to CommonActivity.startFromFragment.
         */
        fun showInActivity(fragment: Fragment) {
            CommonActivity.startFromFragment(fragment, TAG)
        }
    }

    /**
     * Assigned only in initWebView, which setupViews calls, so onLongClick, goBackOrFinish and
     * loadInputUrl must not run before setupViews or the lateinit access throws.
     */
    private lateinit var webView: WebView

    override fun setupViews(savedInstanceState: Bundle?) {
        binding.apply {
            toolbar.setNavigationOnClickListener {
                goBackOrFinish()
            }
            // The keyboard is hidden only when loadInputUrl accepted the text, so rejected input
            // stays visible and editable.
            goButton.setOnClickListener{
                if (loadInputUrl()) {
                    requireActivity().window.also {
                        KeyboardHelper.hideKeyboard(requireActivity(), it)
                    }
                }
            }
            urlEdit.setOnEditorActionListener(this@WebResourceFragment)
        }
        // Runs after the listeners are bound; it must precede any load because loadInputUrl uses
        // webView.
        initWebView()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Paired with the unregister in onDetach so that DownloadEvent reaches onEvent only while
        // attached.
        EventBusHelper.register(this)
    }

    override fun onDestroy() {
        // The WebView is torn down while binding is still usable, because destroyWebView removes
        // it from binding.webContainer.
        destroyWebView()
        super.onDestroy()
    }

    override fun onDetach() {
        super.onDetach()
        EventBusHelper.unregister(this)
    }

    override fun onDownloadStart(
        url: String?,
        userAgent: String?,
        contentDisposition: String?,
        mimetype: String?,
        contentLength: Long
    ) {
        // Content-Disposition such as "attachment; filename=\"a.ttf\"" gives "a.ttf" here: the
        // "filename" parameter's value, without quotes. With no header or no such parameter, the
        // current time in milliseconds becomes the name.
        val name = contentDisposition?.split(";")
            ?.map { it.trim() }
            ?.firstOrNull { it.startsWith("filename=", ignoreCase = true) }
            ?.substringAfter("=")?.trim()?.trim('"')
            ?.takeIf { it.isNotEmpty() }
            ?: System.currentTimeMillis().toString()

        // The name is derived even when url is null, but nothing is offered without an address.
        url ?: return
        showSaveOptions(url, name)
    }

    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            if (loadInputUrl()) {
                requireActivity().window.also {
                    KeyboardHelper.hideKeyboard(requireActivity(), it)
                }
            }
        }
        // Returns true for every action id, not only search, so the editor action is always
        // treated as consumed.
        return true
    }

    @Subscribe
    fun onEvent(event: DownloadEvent) {
        // Events that are neither downloading nor successful produce no toast.
        if (event.isDownloading()) {
            showToast(getString(R.string.downloading))
        } else if (event.isSuccess()) {
            showToast(getString(R.string.save_success))
        }
    }

    override fun onLongClick(v: View?): Boolean {
        // The hit test describes the element under the last touch; only images and image links
        // offer saving.
        val hitTestResult = webView.hitTestResult
        // 这里只处理 图片/纹理
        return when (hitTestResult.type) {
            WebView.HitTestResult.IMAGE_TYPE, WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE -> {
                // 获取图片（纹理）地址
                val url = hitTestResult.extra ?: return false
                // 获取资源名称
                val name = url.split("/").lastOrNull() ?: System.currentTimeMillis().toString()
                showSaveOptions(url, name)
                true
            }
            else -> {
                false
            }
        }
    }

    private fun goBackOrFinish(): Boolean {
        // The Boolean from canGoBack is returned unchanged by apply: true after stepping back in
        // history, false after finishing the host activity.
        return webView.canGoBack().apply {
            if (this) {
                webView.goBack()
            } else {
                hostActivity.finish()
            }
        }
    }

    private fun createChromeClient(): WebChromeClient {
        return object : WebChromeClient() {
            /**
             * ERROR maps to error, DEBUG to debug and LOG to info; other levels are not logged,
             * and the superclass result is returned either way.
             */
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                consoleMessage?.let {
                    when (it.messageLevel()) {
                        ConsoleMessage.MessageLevel.ERROR -> {
                            error(
                                "line: ${it.lineNumber()}, source id : ${it.sourceId()}, message:${it.message()}"
                            )
                        }
                        ConsoleMessage.MessageLevel.DEBUG -> {
                            debug(
                                "line: ${it.lineNumber()}, source id : ${it.sourceId()}, message:${it.message()}"
                            )
                        }
                        ConsoleMessage.MessageLevel.LOG -> {
                            info(
                                "line: ${it.lineNumber()}, source id : ${it.sourceId()}, message:${it.message()}"
                            )
                        }
                        else -> {
                        }
                    }
                }
                return super.onConsoleMessage(consoleMessage)
            }

            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                // Mirrors load progress on pb, which onPageStarted shows and onPageFinished hides.
                binding.pb.progress = newProgress
            }
        }
    }

    private fun createWebViewClient(): WebViewClient {
        return object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                binding.pb.gone()
                view?.title?.apply {
                    binding.toolbar.title = this
                }
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                binding.pb.visible()
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                // With no request, false lets the WebView handle the navigation itself.
                request ?: return false
                // Both "http" and "https" start with "http", so either scheme stays in this
                // WebView; any other scheme only triggers the Snackbar, and returning true stops
                // the WebView from loading it.
                val isHttpRequest = request.url?.scheme?.startsWith("http") ?: false
                if (isHttpRequest) {
                    // 如果是 webview 可以处理的url
                    view?.loadUrl(request.url.toString())
                } else {
                    postToUiThread {
                        Snackbar.make(
                            binding.root,
                            getString(R.string.open_app_in_webview_messgae),
                            Snackbar.LENGTH_LONG
                        ).setActionTextColor(Color.RED)
                            .setAction(getString(R.string.open)) {
                                // NEW_TASK lets the matching external app start in its own task.
                                val intent = Intent(Intent.ACTION_VIEW, request.url).apply {
                                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                }
                                // 能否打开对应的app
                                if (intent.resolveActivity(requireContext().packageManager) != null) {
                                    startActivity(intent)
                                }
                            }
                            .show()
                    }
                }
                return true
            }
        }
    }

    @SuppressLint("JavascriptInterface")
    private fun initWebView() {
        // Created in code rather than inflated so destroyWebView can detach and destroy it.
        webView = WebViewCompat(requireContext()).apply {
            webChromeClient = createChromeClient()
            webViewClient = createWebViewClient()
            settings.apply {
                javaScriptEnabled = true
                // With LOAD_NO_CACHE every load goes to the network; MIXED_CONTENT_ALWAYS_ALLOW
                // lets https pages load http subresources.
                cacheMode = WebSettings.LOAD_NO_CACHE
                setSupportZoom(true)
                displayZoomControls = false
                mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                cacheMode = WebSettings.LOAD_NO_CACHE
                domStorageEnabled = true
            }
            // This fragment serves as both the download listener and the long-click listener.
            setDownloadListener(this@WebResourceFragment)
            setOnLongClickListener(this@WebResourceFragment)
        }
        binding.webContainer.addView(webView)
    }

    private fun isWebUrl(url: String): Boolean {
        // Patterns.WEB_URL also matches bare hosts without a scheme such as "example.com", which
        // loadInputUrl then prefixes.
        return Patterns.WEB_URL.matcher(url).matches()
    }

    /**
     * 销毁 [WebView], 以释放资源
     */
    private fun destroyWebView() {
        try {
            webView.apply {
                // Loading is stopped and the WebView is removed from its container before destroy,
                // since a WebView is destroyed after leaving the view hierarchy.
                stopLoading()
                settings.javaScriptEnabled = false
                binding.webContainer.removeAllViews()
                removeAllViews()
                destroy()
            }
        } catch (e: Exception) {
            // Failures are logged instead of thrown, which also covers a webView that was never
            // initialized.
            error(e.message, e)
        }
    }

    private fun saveResource(type: Int, url: String, fileName: String) {
        // type is the dialog item index: 0 picture, 1 typeface, 2 widget package; any other value
        // falls back to the widget packages folder.
        val saveDir = when(type) {
            0 -> FileStore.getImageCacheDir(requireContext())
            1 -> FileStore.getFontsDir(requireContext())
            2 -> FileStore.getWidgetPackagesDir(requireContext())
            else -> FileStore.getWidgetPackagesDir(requireContext())
        }

        // Only images get an origin directory path; every other type passes null.
        val originalSaveDir = if (type == 0) FileStore.getOriginDir(requireContext()).path else null

        val downloadInfo = DownloadInfo.CREATOR.create(saveDir, url, toFileName(fileName), originalSaveDir)
        DownloadService.start(requireContext(), downloadInfo)
    }

    /**
     * Keeps only the text after the last "/" or "\", so "../../x.ttf" becomes "x.ttf" and
     * "a\b.png" becomes "b.png". An empty result, "." or ".." becomes the current time in
     * milliseconds.
     */
    private fun toFileName(name: String): String {
        val base = name.substringAfterLast('/').substringAfterLast('\\')
        return if (base.isEmpty() || base == "." || base == "..") {
            System.currentTimeMillis().toString()
        } else {
            base
        }
    }

    private fun showSaveOptions(url: String, fileName: String) {
        val dialogFragment = CommonDialogFragment.newInstance()
        // The order of these items must match the indexes handled in saveResource.
        val items = arrayOf(
            getString(R.string.picture),
            getString(R.string.typeface),
            getString(R.string.wpg)
        )
        // The AlertDialog is built by the creator when CommonDialogFragment needs it, and the
        // dialog is shown through childFragmentManager so it belongs to this fragment.
        dialogFragment.setDialogCreator {
            AlertDialog.Builder(requireContext())
                .setTitle(R.string.save_resource_as)
                .setItems(items) { _, i ->
                    saveResource(i, url, fileName)
                }
                .setNegativeButton(R.string.cancel, null)
                .create()
        }
        dialogFragment.show(childFragmentManager, null)
    }

    private fun loadInputUrl(): Boolean {
        var url = binding.urlEdit.text.toString()
        if (URLUtil.isHttpsUrl(url) || URLUtil.isHttpUrl(url)) {
        } else if (isWebUrl(url)) {
            url = "http://$url"
        } else {
            return false
        }
        if (URLUtil.isHttpsUrl(url) || URLUtil.isHttpUrl(url)) {
            webView.loadUrl(url)
        }

        return true
    }

    /**
     * Supplies the layout whose binding provides toolbar, goButton, urlEdit, pb and webContainer.
     */
    override fun getLayoutId(): Int = R.layout.fragment_web_resource
}
