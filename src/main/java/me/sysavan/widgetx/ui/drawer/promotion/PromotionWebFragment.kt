/*
 * Loads a promotion URL into the inherited web view. Back presses step back through the page
 * history while possible; after that, the host is asked to close this fragment.
 */
package me.sysavan.widgetx.ui.drawer.promotion

import android.os.Bundle
import android.webkit.WebView
import me.sysavan.widgetx.ui.common.fragments.BaseWebViewFragment
import app.ui.BackPressHandler as BackCallback

class PromotionWebFragment : BaseWebViewFragment<PromotionActivity>(), BackCallback {

    companion object {
        const val URL_KEY = "promotion_url"

        fun newInstance(url: String) = PromotionWebFragment().apply {
            arguments = Bundle().apply { putString(URL_KEY, url) }
        }
    }

    override fun onWebViewReady(webView: WebView) {
        getArgument<String>(URL_KEY)?.let { webView.loadUrl(it) }
    }

    override fun handleBackNavigation() = if (webView.canGoBack()) {
        webView.goBack()
        true
    } else {
        // onRetry closes the fragment, so false here means nothing was left to go back to.
        onRetry()
        false
    }

    /**
     * This always reports the press as handled. After a page-back, it registers itself with the
     * host again as a back callback.
     */
    override fun onBackPressed(): Boolean {
        if (handleBackNavigation()) {
            hostActivity.addBackCallback(this)
        }
        return true
    }

    override fun onRetry() = hostActivity.onFragmentBack(PromotionWebFragment::class)
}
