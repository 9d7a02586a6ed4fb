/*
 * Shows a screen titled with quickly_error. Its only actions are the toolbar back arrow, which
 * finishes the host activity, and a button labelled download.
 */
package me.sysavan.widgetx.ui.common.fragments

import android.os.Bundle
import me.sysavan.base.BaseActivity
import me.sysavan.base.BaseFragment
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.FragmentQuicklyNotInstalledBinding
import app.util.QuickActionProvider
import app.view.visible

class QuicklyNotInstalledFragment : BaseFragment<BaseActivity, FragmentQuicklyNotInstalledBinding>() {
    companion object {
        const val TAG = "QuicklyNotInstalledFragment"

        @JvmStatic
        fun newInstance(): QuicklyNotInstalledFragment {
            return QuicklyNotInstalledFragment()
        }
    }

    override fun getLayoutId(): Int = R.layout.fragment_quickly_not_installed

    override fun setupViews(savedInstanceState: Bundle?) {
        binding.toolbar.setTitle(R.string.quickly_error)
        binding.toolbar.setNavigationOnClickListener {
            hostActivity.finish()
        }
        val layout = binding.layout
        // The quickly layout is made visible here; tapping the button builds a QuickActionProvider
        // with the current context and calls openAppPage.
        layout.layoutQuickly.visible()
        layout.btnQuickly.setText(R.string.download)
        layout.btnQuickly.setOnClickListener {
            QuickActionProvider(requireContext()).openAppPage()
        }
    }
}
