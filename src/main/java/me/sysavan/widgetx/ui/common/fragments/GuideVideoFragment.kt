/*
 * Shows a web page in the web view supplied by the base fragment, loading the address from
 * ApiManager.getNewbieVideoUrl once that view is ready. The companion object opens this screen
 * inside CommonActivity, from either an activity or a fragment.
 */
package me.sysavan.widgetx.ui.common.fragments

import android.app.Activity
import android.webkit.WebView
import androidx.fragment.app.Fragment
import app.net.ApiManager
import me.sysavan.base.BaseActivity
import me.sysavan.widgetx.ui.common.CommonActivity

/**
 * 新手视频教程
 */
class GuideVideoFragment : BaseWebViewFragment<BaseActivity>() {


    private fun getUrl(): String {
        return ApiManager.getNewbieVideoUrl()
    }

    override fun onRetry() {
        // A retry closes the host activity instead of loading the page again.
        hostActivity.finish()
    }

    override fun onWebViewReady(webView: WebView) {
        webView.loadUrl(getUrl())
    }

    override fun handleBackNavigation(): Boolean {
        return true
    }

    companion object {
        const val TAG = "GuideVideoFragment"

        @JvmStatic
        fun newInstance(): GuideVideoFragment {
            return GuideVideoFragment()
        }

        /**
         * Both start methods give the launcher the same TAG constant and differ only in whether an
         * activity or a fragment starts it.
         */
        fun startInActivity(activity: Activity) {
            CommonActivity.LAUNCHER.start(activity, TAG)
        }

        fun startInFragment(fragment: Fragment) {
            CommonActivity.LAUNCHER.startFromFragment(fragment, TAG)
        }
    }
}
