/*
 * Binds one onboarding page from the drawable, text and index that newInstance stores in its
 * arguments. Only the page whose index is 2 shows its button. That button calls putBoolean2 with
 * the "welcome_activity" key and false, opens MainActivity and finishes the hosting activity with
 * a fade.
 */
package me.sysavan.widgetx.ui.welcome

import android.content.Intent
import android.os.Bundle
import android.view.View
import me.sysavan.base.BaseFragment
import me.sysavan.widgetx.MainActivity
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.FragmentWelcomeBinding
import app.prefs.putBoolean2
import app.view.visible

class WelcomeFragment : BaseFragment<WelcomeActivity, FragmentWelcomeBinding>() {
    override fun setupViews(savedInstanceState: Bundle?) {
        getArgument<Int>(KEY_DRAWABLE)?.let { binding.ivWelcome.setImageResource(it) }
        getArgument<Int>(KEY_TEXT)?.let { binding.tvWelcome.setText(it) }
        // Without an index the button setup is skipped, but the image and text set above still
        // apply.
        val index = getArgument<Int>(KEY_INDEX) ?: return
        // Index 2 is the third and last page that WelcomeActivity creates.
        if (index == 2) {
            binding.btnWelcome.let {
                it.visible()
                it.setOnClickListener { view ->
                    onButtonClick(view)
                }
            }
        }
    }

    private fun onButtonClick(@Suppress("UNUSED_PARAMETER") view: View) {
        putBoolean2("welcome_activity", false)
        startActivity(Intent(requireContext(), MainActivity::class.java))
        val activity = requireActivity()
        activity.finish()
        // Called right after finish, so the activity's exit uses a fade-in and fade-out instead of
        // the default transition.
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    override fun getLayoutId(): Int = R.layout.fragment_welcome

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * The values go into the argument bundle rather than constructor fields, so they survive
         * when the system recreates the fragment.
         */
        fun newInstance(drawable: Int,
                        text: Int,
                        index: Int): WelcomeFragment {
            val fragment = WelcomeFragment()
            val bundle = Bundle()
            bundle.putInt(KEY_DRAWABLE, drawable)
            bundle.putInt(KEY_TEXT, text)
            bundle.putInt(KEY_INDEX, index)
            fragment.arguments = bundle
            return fragment
        }

        /**
         * These keys are shared by newInstance when writing and by setupViews when reading, so
         * they must stay identical.
         */
        const val KEY_DRAWABLE = "drawable"
        const val KEY_TEXT = "text"
        const val KEY_INDEX = "index"
    }
}
