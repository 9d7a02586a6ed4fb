/*
 * Hosts the register, password-login and SMS-login pages in a ViewPager2, updating the toolbar
 * title and the mode-switch button as the selected page changes. It also runs a sixty-second
 * countdown whose ticks and end are pushed to every page implementing AnimationCallback. Pages are
 * built once, when the fragment is constructed, and their list order defines the page indices used
 * throughout. After the first layout pass it picks the starting page and resumes the host
 * activity's postponed enter transition.
 */
package me.sysavan.widgetx.ui.account.login

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.os.Bundle
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.viewpager2.widget.ViewPager2
import me.sysavan.base.BaseFragment
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.FragmentLoginContainerBinding
import me.sysavan.base.adapter.FragmentAdapter2
import androidx.fragment.app.Fragment
import app.prefs.getString
import app.util.AvatarCache
import app.view.gone
import app.view.visible

class LoginContainerFragment : BaseFragment<LoginActivity, FragmentLoginContainerBinding>() {
    companion object {
        @JvmStatic
        fun newInstance() = LoginContainerFragment()
    }

    /**
     * Holds the running countdown; each startCountdown call replaces it.
     */
    var animator: ValueAnimator? = null

    /**
     * Index 0 is registration, 1 is password login and 2 is SMS login; onPageSelected, the mode
     * button and the show methods all depend on this order.
     */
    private val pages = listOf(
        RegisterNormalFragment.newInstance(),
        LoginNormalFragment.newInstance(),
        LoginSmsFragment.newInstance()
    )

    override fun setupListeners(savedInstanceState: Bundle?) {
        super.setupListeners(savedInstanceState)
        // The avatar cache is cleared each time listeners are set up, that is, whenever the login
        // screen is built.
        AvatarCache.clearCache(requireContext())
    }

    override fun setupViews(savedInstanceState: Bundle?) {
        binding.toolbar.setNavigationOnClickListener {
            hostActivity.finish()
        }

        binding.viewPager.adapter = FragmentAdapter2(childFragmentManager, lifecycle, pages.toMutableList<Fragment>())
        // A limit of five exceeds the three pages, so every page stays created while another is
        // shown.
        binding.viewPager.offscreenPageLimit = 5
        binding.viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                // Position 0 gets the register title with a login button, 1 the login title with a
                // register button, and 2 the login title with no button.
                if (position == 0) {
                    binding.toolbar.setTitle(R.string.register)
                    binding.btnChangeMode.setText(R.string.login)
                    binding.btnChangeMode.visible()
                } else {
                    binding.toolbar.setTitle(R.string.login)
                    if (position == 1) {
                        binding.btnChangeMode.setText(R.string.register)
                        binding.btnChangeMode.visible()
                    } else {
                        binding.btnChangeMode.gone()
                    }
                }
            }
        })
        binding.btnChangeMode.setOnClickListener {
            // From page 0 it goes to 1; from 1 (or 2, where the button is hidden) it goes back to
            // 0.
            if (binding.viewPager.currentItem == 0) {
                binding.viewPager.currentItem = 1
            } else {
                binding.viewPager.currentItem = 0
            }
        }
        // Posting defers this until the view is attached, and the transition starts only after the
        // page is chosen, so the switch to login is made without a smooth scroll before the screen
        // appears.
        binding.root.post {
            // A previously used account opens the login page instead of registration
            val lastUserId = "last_user".getString()
            // Only null counts as no previous user; an empty stored value still selects the login
            // page.
            if (lastUserId != null) {
                binding.viewPager.setCurrentItem(1, false)
            }
            hostActivity.supportStartPostponedEnterTransition()
        }
    }

    fun showNormalPage() {
        binding.viewPager.currentItem = 1
    }

    fun showSmsPage() {
        binding.viewPager.currentItem = 2
    }

    fun startCountdown() {
        // Cancelling a running animator also fires onAnimationEnd, so pages get
        // onCountdownFinished before the new countdown begins.
        animator?.cancel()
        // The int values are never read; updateListener derives the count from the animated
        // fraction.
        val actualAnimator = ValueAnimator.ofInt(60, 0)
        actualAnimator.interpolator = LinearInterpolator()
        actualAnimator.addUpdateListener(updateListener)
        actualAnimator.duration = (1000 * 60).toLong()
        actualAnimator.addListener(endListener)
        animator = actualAnimator
        actualAnimator.start()
    }

    private val updateListener = ValueAnimator.AnimatorUpdateListener {
        // The count is derived from the fraction and truncated: fraction 0 gives 60, 0.5 gives 30
        // and 0.99 gives 0.
        val count = (60f - 60f * it.animatedFraction).toInt()
        for (page in pages) {
            if (page is AnimationCallback) {
                page.onCountdownTick(count)
            }
        }
    }

    /**
     * This runs both when the countdown completes and when it is cancelled.
     */
    private val endListener = object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            for (page in pages) {
                if (page is AnimationCallback) {
                    page.onCountdownFinished()
                }
            }
        }
    }

    interface AnimationCallback {
        val hostFragment: LoginContainerFragment?

        fun onCountdownFinished()

        /**
         * second runs from 60 down to 0.
         */
        fun onCountdownTick(second: Int)
    }

    override fun getLayoutId() = R.layout.fragment_login_container

    override fun clearViewCache() {
        viewCache.clear()
    }

    /**
     * Same lookup as in AccountFragment: hits return at once, and only views that are found get
     * cached.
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

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }
}
