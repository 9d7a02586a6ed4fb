/*
 * Hosts a WebView in a fragment and leaves the page, retry and back handling to subclasses.
 * setupViews builds the view with initWebView before it hands it to onWebViewReady, and onDestroy
 * tears it down through releaseWebView. The Chrome client passes load progress, the page title and
 * console output to the bindings and the log. The web client records page hosts as each page
 * starts and keeps http and https navigation inside the view, while other schemes get a Snackbar
 * offer to open an outside app. The fragment itself is exposed to page scripts, and getToken
 * answers only while the current page host matches the first host loaded.
 */
package me.sysavan.widgetx.ui.common.fragments

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.google.android.material.snackbar.Snackbar
import app.io.DeviceInfo
import me.sysavan.base.BaseActivity
import me.sysavan.base.BaseFragment
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.FragmentWebViewBinding
import me.sysavan.widgetx.view.WebViewCompat
import app.prefs.getString
import app.util.debug
import app.util.error
import app.util.info
import app.util.error as logException
import app.util.selectIfTrue
import app.view.gone
import app.view.visible

abstract class BaseWebViewFragment<H : BaseActivity> : BaseFragment<H, FragmentWebViewBinding>() {

    /**
     * Assigned only in initWebView, so reading it earlier throws; releaseWebView relies on its
     * catch for that case.
     */
    lateinit var webView: WebView

    /** Hosts of the page the app opened and of the page shown now, set as each page starts. */
    @Volatile private var openedHost: String? = null
    /**
     * Volatile because onPageStarted writes these on the UI thread, while JavascriptInterface
     * methods are called on a WebView background thread.
     */
    @Volatile private var pageHost: String? = null

    override fun setupViews(savedInstanceState: Bundle?) {
        // This is a static switch, so it turns off remote content debugging for every WebView in
        // the process, not only this one.
        WebView.setWebContentsDebuggingEnabled(false)
        binding.d.apply {
            visibility = isToolbarVisible().selectIfTrue(View.VISIBLE, View.GONE)
            setNavigationOnClickListener {
                handleBackNavigation()
            }
        }
        binding.a.setOnClickListener {
            onRetry()
        }
        // onWebViewReady receives a view that already has its clients, settings and bridge, and
        // that is already attached to b.
        initWebView()
        onWebViewReady(webView)
    }

    @SuppressLint("JavascriptInterface")
    fun initWebView() {
        // A new view is created and added to b on every call, so a second call would leave two
        // WebViews in b.
        webView = WebViewCompat(requireContext())
        webView.apply {
            webChromeClient = createChromeClient()
            webViewClient = createWebViewClient()
            with(settings) {
                javaScriptEnabled = true
                mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                // Every load goes to the network and never uses the HTTP cache.
                cacheMode = WebSettings.LOAD_NO_CACHE
                domStorageEnabled = true
                setSupportZoom(true)// 缩放
                setDisplayZoomControls(false)
            }
            // Page scripts reach this fragment as window.android, and only the methods annotated
            // with JavascriptInterface are callable from there.
            addJavascriptInterface(this@BaseWebViewFragment, "android")
        }
        binding.b.addView(webView)
    }

    @JavascriptInterface
    fun getDeviceInfo(): String {
        return DeviceInfo.getDeviceDescription()
    }

    /**
     * For example, if the first page was on example.com, a later page on example.com gets the
     * stored user_token (or "" if none is stored), while a page on other.org gets null.
     */
    @JavascriptInterface
    fun getToken(): String? {
        // Only the site that the app opened gets the token, not a page that a link led to.
        return if (pageHost == openedHost) getString("user_token", "") else null
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_web_view
    }

    override fun onDestroy() {
        // The WebView is destroyed with the fragment, not when its view is destroyed.
        releaseWebView()
        super.onDestroy()
    }

    /**
     * WebView初始化完成后调用
     */
    abstract fun onWebViewReady(webView: WebView)

    /**
     * 点击了重试
     */
    abstract fun onRetry()

    /**
     * 是否显示标题栏
     */
    open fun isToolbarVisible(): Boolean {
        return true
    }

    /**
     * 处理返回按键
     */
    abstract fun handleBackNavigation(): Boolean

    /**
     * A subclass that overrides this loses the progress, title and console logging below unless it
     * calls through.
     */
    open fun createChromeClient(): WebChromeClient = object : WebChromeClient() {

        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            binding.c.apply {
                progress = newProgress
            }
        }

        override fun onReceivedTitle(view: WebView?, title: String?) {
            super.onReceivedTitle(view, title)
            binding.d.title = title
        }

        override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
            if (consoleMessage != null) {
                // Only ERROR, DEBUG and LOG messages are logged; TIP and WARNING messages pass
                // through unlogged.
                if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                    error(
                            "line: ${consoleMessage.lineNumber()}, source id : ${consoleMessage.sourceId()}, message:${consoleMessage.message()}"
                    )
                } else if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.DEBUG) {
                    debug(
                            "line: ${consoleMessage.lineNumber()}, source id : ${consoleMessage.sourceId()}, message:${consoleMessage.message()}"
                    )
                } else if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.LOG) {
                    info(
                            "line: ${consoleMessage.lineNumber()}, source id : ${consoleMessage.sourceId()}, message:${consoleMessage.message()}"
                    )
                }
            }
            return super.onConsoleMessage(consoleMessage)
        }
    }

    open fun createWebViewClient(): WebViewClient = object : WebViewClient() {
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            // c is made visible as each page starts and hidden again when that page finishes.
            binding.c.gone()
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            pageHost = Uri.parse(url.orEmpty()).host
            // Only the first started page sets openedHost, so later redirects and links never
            // change it for this fragment's lifetime.
            if (openedHost == null) openedHost = pageHost
            binding.c.visible()
        }

        @Suppress("OverridingDeprecatedMember")
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            if (url == null) {
                return false
            }
            if (!url.startsWith("http")) {
                postToUiThread {
                    Snackbar.make(binding.root, getString(R.string.open_app_in_webview_messgae), Snackbar.LENGTH_LONG)
                        .setActionTextColor(Color.RED)
                        .setAction(getString(R.string.open)) {
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            // If no installed app handles the URL, tapping the action does
                            // nothing.
                            if (intent.resolveActivity(requireContext().packageManager) != null) {
                                startActivity(intent)
                            }
                        }.show()
                }
            } else {
                view?.loadUrl(url)
            }
            // Both branches return true, so the WebView never navigates on its own: http loads are
            // reissued through loadUrl, and other schemes never load.
            return true
        }

        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            if (request == null) {
                return false
            }
            // A missing URL or scheme compares as not true, so it takes the Snackbar branch like
            // any non-http scheme.
            if (request.url?.scheme?.startsWith("http") != true) {
                postToUiThread {
                    Snackbar.make(binding.root, getString(R.string.open_app_in_webview_messgae), Snackbar.LENGTH_LONG)
                        .setActionTextColor(Color.RED)
                        .setAction(getString(R.string.open)) {
                            val intent = Intent(Intent.ACTION_VIEW, request.url)
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            if (intent.resolveActivity(requireContext().packageManager) != null) {
                                startActivity(intent)
                            }
                        }
                        .show()
                }
            } else {
                view?.loadUrl(request.url.toString())
            }
            return true
        }
    }

    /**
     * 停止加载并销毁WebView
     */
    fun releaseWebView() {
        // The catch also covers a webView that was never assigned, because
        // UninitializedPropertyAccessException is an Exception.
        try {
            webView.apply {
                stopLoading()
                settings.javaScriptEnabled = false
                // The view is detached from b and cleared before destroy, and JavaScript is
                // switched off first, so no script runs during teardown.
                binding.b.removeAllViews()
                removeAllViews()
                destroy()
            }
        } catch (e: Exception) {
            logException(e.message, e)
        }
    }
}
