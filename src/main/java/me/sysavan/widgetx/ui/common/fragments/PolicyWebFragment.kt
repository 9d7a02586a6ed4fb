/*
 * Shows a policy or agreement URL in a web view hosted by CommonActivity. openPolicy puts the URL
 * under ARG_URL and launches CommonActivity with TAG. The close button is hidden, so back is the
 * exit, and it finishes the whole activity.
 */
package me.sysavan.widgetx.ui.common.fragments

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView
import me.sysavan.widgetx.ui.common.CommonActivity
import app.view.gone

/**
 * 显示协议或者隐私政策的WebView
 */
class PolicyWebFragment :
    BaseWebViewFragment<CommonActivity>() {
    companion object {
        const val TAG = "PolicyWebFragment"

        const val ARG_URL = "url"

        @JvmStatic
        fun newInstance(params: Bundle?): PolicyWebFragment {
            return PolicyWebFragment().also {
                it.arguments = params
            }
        }

        fun openPolicy(activity: Activity, url: String) {
            val bundle = Bundle().apply {
                putString(ARG_URL, url)
            }
            CommonActivity.LAUNCHER.start(activity, TAG, bundle)
        }
    }


    override fun setupViews(savedInstanceState: Bundle?) {
        super.setupViews(savedInstanceState)
        binding.ibClose.gone()
    }

    override fun onWebViewReady(webView: WebView) {
        // requireArguments throws if the fragment has no bundle, so it must come from openPolicy
        // or from newInstance with a non-null bundle.
        webView.loadUrl(requireArguments().getString(ARG_URL).toString())
    }

    override fun handleBackNavigation(): Boolean {
        activity?.finish()
        return true
    }

    override fun onRetry() {}
}
