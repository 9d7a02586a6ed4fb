/*
 * Shows the account header (nickname, description, pro badge and avatar) above a child preferences
 * fragment, and keeps it in sync with AccountManager. The header is rebuilt on setup, on every
 * AccountEvent from the event bus, and whenever the login, user-info or premium screen returns a
 * true result. Tapping the header opens user info when logged in and the login screen otherwise.
 * Event-bus registration in setupViews is paired with unregistration in onDestroyView, and view
 * lookups are cached in viewCache until the view is destroyed.
 */
package me.sysavan.widgetx.ui.account

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.commit
import app.account.AccountManager
import app.event.AccountEvent
import app.event.EventBusHelper
import org.greenrobot.eventbus.Subscribe
import me.sysavan.base.BaseActivity
import me.sysavan.base.BaseFragment
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.FragmentAccountBinding
import me.sysavan.widgetx.ui.account.login.LoginActivity
import me.sysavan.widgetx.ui.common.CommonActivity
import app.util.AvatarCache
import app.util.selectIfTrue
import app.view.gone
import app.view.visible

class AccountFragment : BaseFragment<BaseActivity, FragmentAccountBinding>() {
    companion object {
        const val TAG = "AccountFragment"

        @JvmStatic
        fun create() = AccountFragment()
    }

    override fun setupViews(savedInstanceState: Bundle?) {
        // allowStateLoss keeps the commit from throwing if state was already saved, and replace
        // leaves exactly one preferences fragment in layout_pref even when setupViews runs again.
        childFragmentManager.commit(allowStateLoss = true) {
            replace(R.id.layout_pref, AccountPreferencesFragment())
        }
        updateAccountView()
        // Events arrive only between here and onDestroyView, so the binding access in
        // updateAccountView happens only while a view exists.
        EventBusHelper.register(this)
    }

    /**
     * Any AccountEvent triggers a full header refresh, whatever the event carries.
     */
    @Subscribe
    fun onUserChanged(event: AccountEvent) {
        updateAccountView()
    }

    /**
     * Rebuilds the header entirely from current AccountManager state, so repeated calls are
     * harmless; the click listener is simply replaced each time.
     */
    private fun updateAccountView() {
        binding.layoutPremium.gone()
        binding.layoutAccount.visible()
        binding.layoutAccount.setOnClickListener {
            openUserInfo()
        }
        if (AccountManager.isLoggedIn()) {
            // When the fragment is detached there is no context, and the header is left unchanged.
            val context = context ?: return
            val user = AccountManager.getUserInfo(context)
            // A logged-in user with no stored info keeps whatever texts were shown before.
            if (user != null) {
                binding.tvNickname.text = user.nickname
                // The description hides only when both conditions hold: a null note with proType
                // false hides it, while a null note with proType true shows the premium string.
                if (user.note.isNullOrBlank() && !user.proType) {
                    binding.tvDesc.gone()
                } else {
                    binding.tvDesc.visible()
                    // A note of spaces only is shown as it is when proType is true, because takeIf
                    // checks emptiness, not blankness.
                    binding.tvDesc.text = user.note?.takeIf { it.isNotEmpty() } ?: getString(R.string.premium)
                }
                // The badge follows isPro, a different flag from the proType that drives the
                // description.
                binding.ivPro.visibility = selectIfTrue(user.isPro, View.VISIBLE, View.GONE)
                AvatarCache.load(context, user.avatar, binding.ivAvatar)
            }
        } else {
            binding.tvNickname.text = getString(R.string.click_and_login)
            binding.tvDesc.gone()
            binding.ivPro.gone()
            binding.ivAvatar.setImageResource(R.drawable.ic_account_circle_white_24dp)
        }
    }


    private fun openLoginPage() {
        val intent = Intent(hostActivity, LoginActivity::class.java)
        // The callback's first argument is a Boolean here, and only true triggers a refresh.
        startForResult(intent, 4) { resultCode, _ ->
            if (resultCode) {
                updateAccountView()
            }
        }
    }

    /**
     * When logged out, this opens login instead; the premium page is not opened automatically
     * after login succeeds.
     */
    fun openPremiumPage() {
        if (!AccountManager.isLoggedIn()) {
            openLoginPage()
            return
        }
        val intent = Intent(requireContext(), CommonActivity::class.java).apply {
            putExtra("tag_name", "PremiumFragment")
        }
        startForResult(intent, 6) { resultCode, _ ->
            if (resultCode) {
                updateAccountView()
            }
        }
    }

    private fun openUserInfo() {
        if (AccountManager.isLoggedIn()) {
            val intent = Intent(hostActivity, CommonActivity::class.java).apply {
                putExtra("tag_name", "UserInfoFragment")
            }
            startForResult(intent, 5) { resultCode, _ ->
                if (resultCode) {
                    updateAccountView()
                }
            }
        } else {
            openLoginPage()
        }
    }

    override fun clearViewCache() {
        viewCache.clear()
    }

    /**
     * Cache hits return at once; misses are looked up in the current view and stored only when
     * found, so a missing id is retried on the next call and yields null.
     */
    override fun findCachedView(id: Int): View? {
        var view = viewCache[id]
        if (view == null) {
            view = this.view?.findViewById(id)
            if (view != null) {
                viewCache[id] = view
            } else {
                return null
            }
        }
        return view
    }

    override fun getLayoutId() = R.layout.fragment_account
    override fun onDestroyView() {
        super.onDestroyView()
        EventBusHelper.unregister(this)
        clearViewCache()
    }
}
