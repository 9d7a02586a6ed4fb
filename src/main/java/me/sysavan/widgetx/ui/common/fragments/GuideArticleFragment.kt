/*
 * Shows the newbie guide article in a web view inside CommonActivity, loading the URL from
 * ApiManager once the web view is ready.
 */
package me.sysavan.widgetx.ui.common.fragments

import android.app.Activity
import android.webkit.WebView
import androidx.fragment.app.Fragment
import me.sysavan.widgetx.ui.common.CommonActivity
import app.net.ApiManager

class GuideArticleFragment : BaseWebViewFragment<CommonActivity>() {

    override fun onWebViewReady(webView: WebView) {
        webView.loadUrl(ApiManager.getNewbieArticleUrl())
    }

    companion object {
        const val TAG = "GuideArticleFragment"

        @JvmStatic
        fun newInstance(): GuideArticleFragment {
            return GuideArticleFragment()
        }

        fun launch(activity: Activity) {
            CommonActivity.LAUNCHER.start(activity, TAG)
        }

        fun launch(fragment: Fragment) {
            CommonActivity.LAUNCHER.startFromFragment(fragment, TAG)
        }
    }

    /**
     * Retrying closes the host activity instead of reloading the page.
     */
    override fun onRetry() {
        hostActivity.finish()
    }

    /**
     * Returns true for every back press, whatever the web view state.
     */
    override fun handleBackNavigation(): Boolean {
        return true
    }
}
