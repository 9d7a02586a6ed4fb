/*
 * Settings host screen: its toolbar arrow finishes the host activity, and setupViews places a
 * fresh SettingsFragment into layout_pref. showSettingsIn opens this screen by starting
 * CommonActivity with this class's TAG.
 */
package me.sysavan.widgetx.ui.drawer

import android.os.Bundle
import androidx.fragment.app.Fragment
import me.sysavan.base.BaseFragment
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.FragmentSettingsBinding
import me.sysavan.widgetx.ui.common.CommonActivity

class SettingsParentFragment : BaseFragment<CommonActivity, FragmentSettingsBinding>() {
    companion object {
        const val TAG = "SettingsParentFragment"

        @JvmStatic
        fun newInstance(): SettingsParentFragment {
            val args = Bundle()
            val fragment = SettingsParentFragment()
            fragment.arguments = args
            return fragment
        }

        @JvmStatic
        fun showSettingsIn(fragment: Fragment) {
            CommonActivity.LAUNCHER.startFromFragment(fragment, TAG)
        }
    }

    /**
     * Each call replaces whatever sits in layout_pref; commitAllowingStateLoss does not throw if
     * state was already saved, but the transaction can then be lost.
     */
    override fun setupViews(savedInstanceState: Bundle?) {
        binding.toolbar.setNavigationOnClickListener { hostActivity.finish() } // 退出实现

        // 加载设置页
        childFragmentManager.beginTransaction()
            .replace(R.id.layout_pref, SettingsFragment())
            .commitAllowingStateLoss()
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_settings
    }
}
