/*
 * Loads a payment page from the intent's data URI in a WebView and passes any link whose scheme
 * does not start with "http" to an external app through ACTION_VIEW. After that handoff it polls
 * ApiManager.isOrderPaid for the order id in the extras: the first check comes 20 s later, each
 * false or failed check posts another one after 5 s, and returning to the screen triggers an
 * immediate check. A paid result shows a toast, sets RESULT_OK and finishes. The Done button
 * cancels any pending check and finishes without setting a result.
 */
package me.sysavan.widgetx.ui.common

import app.analytics.UmengAnalytics as AnalyticsTracker
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import app.net.ApiManager
import me.sysavan.base.BaseActivity
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.ActivityQrBinding
import async.SimpleAsync
import app.util.OrientationHelper
import app.util.error
import app.util.showToast

/**
 * 用来显示支付宝等支付方式的页面。
 */
class QrActivity : BaseActivity() {

    companion object {
        const val EXTRA_ORDER_ID = "order_id"

        /**
         * The URL travels as the intent data and is loaded once the WebView is set up; the result
         * comes back to the fragment under request code 9.
         */
        fun start(fragment: Fragment, url: String, orderId: String) {
            val intent = Intent(fragment.context, QrActivity::class.java)
            intent.data = Uri.parse(url)
            intent.putExtra(EXTRA_ORDER_ID, orderId)
            fragment.startActivityForResult(intent, 9)
        }
    }

    lateinit var binding: ActivityQrBinding

    /**
     * Created on the main thread with the activity, so checkRunnable runs there.
     */
    private val handler = Handler()

    // 是否跳转至支付宝，在OnResume中检测支付状态
    private var waitingForPay = false

    // 是否已确认支付成功
    private var paid = false

    /**
     * Assigned in onCreate before any click or link can use it.
     */
    private lateinit var checkRunnable: Runnable

    /**
     * 不查询订单，直接以成功结果回调。
     */
    private fun queryPayStatus(orderId: String, callbackOnMain: (Boolean) -> Unit) {
        SimpleAsync(this) { true }
            .setResultHandler { callbackOnMain(it) }
            .setErrorHandler { callbackOnMain(false) }
    }

    /**
     * 查询订单是否已支付，已支付则结束页面。
     */
    private fun checkPayment(order: String, checkCallback: (Boolean) -> Unit = {}) {
        // A blank order returns without calling checkCallback, so the polling chain ends here.
        if (order.isBlank()) {
            return
        }
        SimpleAsync(this) { ApiManager.isOrderPaid(order) }
            .setResultHandler {
                // A paid result finishes the screen, and true then goes to the callback, so no
                // further check is posted.
                if (it) {
                    paid = true
                    showToast(this, R.string.pay_successful)
                    setResult(Activity.RESULT_OK)
                    finish()
                }
                // A false result makes the runnable post itself again after 5000 ms.
                checkCallback(it)
            }.setErrorHandler { throwable ->
                error(this, throwable.message, throwable)
                // A failed query counts as unpaid, so polling goes on.
                checkCallback(false)
            }
    }

    /**
     * 支付成功按钮点击
     */
    private fun onPayDoneClicked(view: View) {
        // 取消支付状态检测
        handler.removeCallbacks(checkRunnable)
        // No setResult here, so the caller gets RESULT_OK only if a check already saw the order as
        // paid.
        AnalyticsTracker.trackEvent(this, "pay_success_clicked", "label_premium")
        finish()
    }

    // ===== 初始化 =====
    /**
     * 初始化WebView。
     */
    private fun setupWebView() {
        setupWebViewClient(binding.webView)
        setupWebSettings(binding.webView)
    }

    /**
     * 设置WebViewClient拦截跳转。
     */
    private fun setupWebViewClient(webView: WebView) {
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val uri = request?.url
                val scheme = uri?.scheme
                // Returning false lets the WebView handle a link with no scheme itself.
                if (scheme == null) {
                    return false
                }
                // The match is a case-insensitive prefix, so both http and https links load in
                // this same WebView.
                if (scheme.startsWith("http", true)) {
                    view?.loadUrl(uri.toString())
                } else {
                    // 非 http 链接，交给第三方支付应用处理
                    handler.postDelayed(checkRunnable, 20000)
                    binding.txtTitle.setText(R.string.waiting_for_pay)
                    // Tells onResume that the user left for the external app.
                    waitingForPay = true
                    try {
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.data = uri
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(intent)
                    } catch (e: Exception) {
                        showToast(this@QrActivity, R.string.alipay_error_message)
                        finish()
                    }
                }
                // Always true, so the WebView never tries to load a link itself after this method
                // has handled it.
                return true
            }
        }
    }

    /**
     * 设置WebSettings。
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebSettings(webView: WebView) {
        val settings = webView.settings
        settings.javaScriptEnabled = true
        settings.loadWithOverviewMode = true
        //设置缓存模式（优先使用缓存）
        settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        settings.javaScriptCanOpenWindowsAutomatically = true
        settings.loadsImagesAutomatically = true
        settings.defaultTextEncodingName = "utf-8"

        // Loading starts only after the settings above are applied.
        webView.loadUrl(intent.data.toString())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        OrientationHelper.unlockOrientation(this)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_qr)
        binding.txtTitle.setText(R.string.waiting_for_alipay)
        // A missing extra becomes "", which makes every check return at once.
        val order = intent.getStringExtra(EXTRA_ORDER_ID) ?: ""
        checkRunnable = object : Runnable {
            override fun run() {
                checkPayment(order) {
                    if (!it) {
                        // Here this is the runnable itself, so it schedules its own next run.
                        handler.postDelayed(this, 5000)
                    }
                }
            }
        }
        binding.done.setOnClickListener { onPayDoneClicked(it) }
        binding.webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // Progress updates are marshalled to the UI thread before touching the bar.
                runOnUiThread {
                    binding.webProgressBar.progress = newProgress
                }
            }
        }
        // 等布局完成后再初始化 WebView
        binding.root.post {
            // Posting to the root view puts WebView setup and the first page load after the
            // current layout pass.
            setupWebView()
        }
    }

    /**
     * 当 [waitingForPay] 为 true 时，说明是从第三方支付应用返回，立即重新查询支付状态。
     */
    override fun onResume() {
        super.onResume()
        if (waitingForPay) {
            // Removing first keeps a single chain: returning after 8 s drops the pending 20 s
            // check and runs one now.
            handler.removeCallbacks(checkRunnable)
            handler.post(checkRunnable)
        }
    }

}
