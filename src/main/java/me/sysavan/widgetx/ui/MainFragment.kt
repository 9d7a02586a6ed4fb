/*
 * Hosts the main screen: a bottom navigation bar that switches among widget, popups, resource and
 * account child fragments sharing one container, plus the startup prompts. Each tab fragment is
 * created once and added with a tag. After that it is only shown or hidden, with currentFragment
 * tracking the visible one. The chosen tab is saved in the tab_selected preference and restored in
 * setupViews. Startup dialogs run after setup, and onResume refreshes the popups tab visibility
 * and may show a token expiry dialog that leads to the login screen.
 */
package me.sysavan.widgetx.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MenuItem
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import app.prefs.getBoolean
import app.prefs.getString
import app.prefs.putBoolean2
import app.prefs.putString2
import app.prefs.remove2
import app.util.withPackagePrefix
import app.analytics.UmengAnalytics as AnalyticsTracker
import kotlin.jvm.JvmStatic
import me.sysavan.base.BaseFragment
import me.sysavan.widgetx.MainActivity
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.FragmentMainBinding
import me.sysavan.widgetx.ui.account.AccountFragment
import me.sysavan.widgetx.ui.account.login.LoginActivity
import me.sysavan.widgetx.ui.common.CommonActivity
import me.sysavan.widgetx.ui.common.fragments.MusicControlSettingsFragment
import me.sysavan.widgetx.ui.common.fragments.PolicyDialogFragment
import me.sysavan.widgetx.ui.popups.PopupsFragment
import me.sysavan.widgetx.ui.resource.ResourceFragment
import me.sysavan.widgetx.ui.widgets.WidgetFragment
import app.ui.BackPressHandler
import app.notification.NotificationAccess as NotificationListenerUtil

class MainFragment : BaseFragment<MainActivity, FragmentMainBinding>(),
    BackPressHandler, BottomNavigationView.OnNavigationItemSelectedListener {

    /**
     * Cached tab fragments; each stays null until it is found by tag after recreation or first
     * created by its show method.
     */
    private var widgetFragment: WidgetFragment? = null
    private var resourceFragment: ResourceFragment? = null
    private var accountFragment: AccountFragment? = null
    private var popupsFragment: PopupsFragment? = null

    /**
     * The tab fragment now visible in the container, or null before any tab is shown; every tab
     * switch hides it.
     */
    private var currentFragment: Fragment? = null

    companion object {

        @JvmStatic
        fun newInstance(): MainFragment {
            return MainFragment()
        }
    }

    /**
     * The notification listener check takes priority. While need_notification_listener is set, the
     * settings dialog shows on each call until the listener is enabled, and require_music_package
     * is not consulted on those calls.
     */
    private fun showMusicControlPrompt() {
        if (getBoolean("never_show_music_control", false)) {
            return
        }
        // Returns quietly when the fragment has no context.
        val context = context ?: return
        if (getBoolean("need_notification_listener", false)) {
            if (NotificationListenerUtil.isEnabled(context)) {
                // 设置了，就不再提醒
                putBoolean2("need_notification_listener", false)
            } else {
                // 没有设置，弹窗提醒用户前往设置
                val fragment = MusicControlSettingsFragment.createInstance()
                fragment.show(requireFragmentManager(), null)
            }
            return
        }
        if (getBoolean("require_music_package", false)) {
            val fragment = MusicControlSettingsFragment.createInstance()
            fragment.show(requireFragmentManager(), null)
        }
    }

    /**
     * Shows the policy dialog while policy_dialog is missing or true and returns whether it did,
     * so the caller can hold back the other prompts.
     */
    private fun showPolicyDialogIfNeeded(): Boolean {
        val b = getBoolean("policy_dialog", true)
        if (b) {
            PolicyDialogFragment.createInstance().show(hostActivity.supportFragmentManager, null)
        }
        return b
    }

    override fun setupViews(savedInstanceState: Bundle?) {
        // Posting to the root view runs the startup dialogs on a later main thread pass, after
        // setupViews has returned.
        binding.root.post {
            showStartupDialogs(this)
        }
        binding.bottomNavigation.setOnNavigationItemSelectedListener(this)
        // After recreation the fragment manager has already restored the tabs, so they are looked
        // up by tag instead of being added again; a null result means that tab was never opened.
        widgetFragment = childFragmentManager.findFragmentByTag("WidgetFragment") as? WidgetFragment
        resourceFragment = childFragmentManager.findFragmentByTag("ResourceFragment") as? ResourceFragment
        accountFragment = childFragmentManager.findFragmentByTag("AccountFragment") as? AccountFragment
        popupsFragment = childFragmentManager.findFragmentByTag("PopupsFragment") as? PopupsFragment
        // The visible tab is the first restored one that is not hidden, so the next tab switch
        // hides the right fragment.
        currentFragment = listOfNotNull(widgetFragment, resourceFragment, accountFragment, popupsFragment).firstOrNull { !it.isHidden }
        // Selecting the menu item here may also run onNavigationItemSelected through the listener
        // set above; the show methods return early when the tab is already current.
        restoreSelectedTab()
    }

    /**
     * Shows the tapped tab and logs an analytics event for it; returning true keeps the item
     * displayed as selected.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_item_widgets -> {
                showWidgetTab()
                AnalyticsTracker.trackEvent(hostActivity, "menu_widget", "label_drawer")
            }
            R.id.menu_item_popup -> {
                showPopupsTab()
                AnalyticsTracker.trackEvent(hostActivity, "menu_popups", "label_drawer")
            }
            R.id.menu_item_resource -> {
                showResourceTab()
                AnalyticsTracker.trackEvent(hostActivity, "menu_resource", "label_drawer")
            }
            R.id.menu_item_account -> {
                showAccountTab()
                AnalyticsTracker.trackEvent(hostActivity, "menu_account", "label_drawer")
            }
        }
        return true
    }

    override fun onResume() {
        super.onResume()
        // The popups tab is hidden unless popup_enable is set, and this is checked on every resume
        // so a settings change takes effect on return.
        val popupMenuItem = binding.bottomNavigation.menu.findItem(R.id.menu_item_popup)
        val popupEnabled = getBoolean("popup_enable", false)
        popupMenuItem.isVisible = popupEnabled
        if (getBoolean("token_expired", false)) {
            // Posting defers the dialog until this resume pass has finished.
            Handler(Looper.getMainLooper()).post {
                showTokenExpiredDialog(this)
            }
        }
    }

    private fun restoreSelectedTab() {
        // Missing or unknown values fall back to the widgets tab; only the resource and popups
        // names are matched.
        val tabSelected = getString("tab_selected", "WidgetFragment")
        if (tabSelected == "ResourceFragment") {
            binding.bottomNavigation.selectedItemId = R.id.menu_item_resource
            showResourceTab()
        } else if (tabSelected == "PopupsFragment") {
            binding.bottomNavigation.selectedItemId = R.id.menu_item_popup
            showPopupsTab()
        } else {
            binding.bottomNavigation.selectedItemId = R.id.menu_item_widgets
            showWidgetTab()
        }
    }

    private fun showAccountTab() {
        // Reuses the cached fragment with a show and hide transaction, or creates it, adds it
        // under its tag and hides the previous one. The early return when the tab is already
        // current also skips the preference write below.
        accountFragment?.let { fragment ->
            if (currentFragment == fragment) {
                return
            }
            // commitAllowingStateLoss lets the switch run even after the state was saved, at the
            // cost of losing that switch if the activity is then recreated.
            childFragmentManager.beginTransaction()
                .show(fragment)
                .apply {
                    currentFragment?.also { hide(it) }
                }
                .also {
                    currentFragment = fragment
                }
                .commitAllowingStateLoss()
        } ?: let {
            val f = AccountFragment.create()
            accountFragment = f
            childFragmentManager.beginTransaction()
                .add(R.id.fragment, f, "AccountFragment")
                .apply {
                    currentFragment?.also { hide(it) }
                }
                .also {
                    currentFragment = f
                }
                .commitAllowingStateLoss()
        }
        putString2("tab_selected", "WidgetFragment")
    }

    /**
     * Same switch as the other tabs for the popups fragment; here the cached field is set only
     * after the transaction is committed.
     */
    private fun showPopupsTab() {
        popupsFragment?.let { fragment ->
            if (currentFragment == fragment) {
                return
            }
            childFragmentManager.beginTransaction()
                .show(fragment)
                .apply {
                    currentFragment?.also { hide(it) }
                }
                .also {
                    currentFragment = fragment
                }
                .commitAllowingStateLoss()
        } ?: let {
            val f = PopupsFragment.create()
            childFragmentManager.beginTransaction()
                .add(R.id.fragment, f, "PopupsFragment")
                .apply {
                    currentFragment?.also { hide(it) }
                }
                .also {
                    currentFragment = f
                }
                .commitAllowingStateLoss()
            popupsFragment = f
        }
        putString2("tab_selected", "PopupsFragment")
    }

    private fun showResourceTab() {
        resourceFragment?.let { fragment ->
            if (currentFragment == fragment) {
                return
            }
            childFragmentManager.beginTransaction()
                .show(fragment)
                .apply {
                    currentFragment?.also { hide(it) }
                }
                .also {
                    currentFragment = fragment
                }
                .commitAllowingStateLoss()
        } ?: let {
            val f = ResourceFragment.create()
            resourceFragment = f
            childFragmentManager.beginTransaction()
                .add(R.id.fragment, f, "ResourceFragment")
                .apply {
                    currentFragment?.also { hide(it) }
                }
                .also {
                    currentFragment = f
                }
                .commitAllowingStateLoss()
        }
        putString2("tab_selected", "ResourceFragment")
    }

    fun showWidgetTab() {
        widgetFragment?.let { fragment ->
            if (currentFragment == fragment) {
                return
            }
            childFragmentManager.beginTransaction()
                .show(fragment)
                .apply {
                    currentFragment?.also { hide(it) }
                }
                .also {
                    currentFragment = fragment
                }
                .commitAllowingStateLoss()
        } ?: let {
            // First visit: the widget fragment is created and added under the tag that setupViews
            // looks for.
            val f = WidgetFragment.create()
            widgetFragment = f
            childFragmentManager.beginTransaction()
                .add(R.id.fragment, f, "WidgetFragment")
                .apply {
                    currentFragment?.also { hide(it) }
                }
                .also {
                    currentFragment = f
                }
                .commitAllowingStateLoss()
        }
        putString2("tab_selected", "WidgetFragment")
    }

    /**
     * Opens the premium or login page inside CommonActivity, chosen by a fragment name string.
     */
    fun openPremium() {
        CommonActivity.LAUNCHER.startFromFragment(this, "PremiumOrLoginFragment")
    }

    /**
     * Stores adjust_mode before any early return. It then broadcasts a package-prefixed
     * adjust_mode action, limited to this app's package, and opens the adjust widget screen.
     */
    fun enterAdjustMode() {
        putBoolean2("adjust_mode", true)
        val context = context ?: return
        val adjust = "adjust_mode".withPackagePrefix(context)
        context.sendBroadcast(Intent(adjust).apply {
            setPackage(context.packageName)
        })
        CommonActivity.LAUNCHER.startFromFragment(this, "AdjustWidgetModeFragment")
    }

    /**
     * Order matters: nothing else is shown while the policy dialog is up. After that, adjust mode
     * is re-entered if its flag is still set, and then the music prompt may follow.
     */
    private fun showStartupDialogs(fragment: MainFragment) {
        if (fragment.context == null) {
            return
        }
        if (fragment.showPolicyDialogIfNeeded()) {
            return
        }
        val enableAdjustMode = getBoolean("adjust_mode", false)
        if (enableAdjustMode) {
            fragment.enterAdjustMode()
        }
        fragment.showMusicControlPrompt()
    }

    /**
     * Removing token_expired once the dialog is shown keeps later resumes from showing it again
     * until the flag is set anew.
     */
    private fun showTokenExpiredDialog(fragment: MainFragment) {
        AlertDialog.Builder(fragment.hostActivity)
            .setMessage(R.string.token_expired_message)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.login) { d, w ->
                fragment.openLoginActivity()
            }
            .show()
        remove2("token_expired")
    }

    /**
     * Starts the login screen with request code 4 and passes LoginResultHandler to receive the
     * outcome.
     */
    internal fun openLoginActivity() {
        startForResult(
            Intent(hostActivity, LoginActivity::class.java),
            4,
            LoginResultHandler
        )
    }

    override fun onBackPressed(): Boolean {
        return false
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_main
    }
}
