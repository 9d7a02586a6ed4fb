/*
 * Shows the popups tab. It sets the toolbar title and places one PopupListFragment into the list
 * container as a child fragment, adding it only when the container is still empty, so a recreated
 * tab does not hold two lists.
 */
package me.sysavan.widgetx.ui.popups

import android.os.Bundle
import me.sysavan.base.BaseActivity
import me.sysavan.base.BaseFragment
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.FragmentPopupsBinding

/**
 * The popups tab: a toolbar over PopupListFragment.
 */
class PopupsFragment : BaseFragment<BaseActivity, FragmentPopupsBinding>() {

    companion object {
        @JvmStatic
        fun create(): PopupsFragment = PopupsFragment()
    }

    override fun getLayoutId(): Int = R.layout.fragment_popups

    override fun setupViews(savedInstanceState: Bundle?) {
        binding.toolbar.setTitle(R.string.popups)
        // A restored list is already in the container.
        if (childFragmentManager.findFragmentById(R.id.list_container) == null) {
            // commitAllowingStateLoss lets the add go through even if it runs after the state was
            // saved, at the cost that this add may be missing from that saved state.
            childFragmentManager.beginTransaction()
                .add(R.id.list_container, PopupListFragment.newInstance())
                .commitAllowingStateLoss()
        }
    }
}
