/*
 * Shows the screen used while widgets are in adjust mode. On every start it reads the
 * "adjust_mode" preference and closes the host activity if the flag is off. The toolbar's
 * navigation button clears the flag, sends the same app-limited broadcast as the adjust sheet,
 * then finishes. The other buttons open the launcher home screen or resend the broadcast without
 * changing the flag.
 */
package me.sysavan.widgetx.ui.common.fragments

import android.content.Intent
import android.os.Bundle
import app.prefs.getBoolean
import app.prefs.putBoolean2
import app.util.withPackagePrefix
import kotlin.jvm.JvmStatic
import me.sysavan.base.BaseActivity
import me.sysavan.base.BaseFragment
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.FragmentAdjustWidgetModeBinding

class AdjustWidgetModeFragment : BaseFragment<BaseActivity, FragmentAdjustWidgetModeBinding>() {

    override fun getLayoutId(): Int = R.layout.fragment_adjust_widget_mode

    override fun setupViews(savedInstanceState: Bundle?) {
        binding.toolbar.setNavigationOnClickListener {
            // The flag must be cleared here, or the next onStart would keep the screen open.
            resetAdjustMode()
            hostActivity.finish()
        }

        binding.btnGoHome.setOnClickListener {
            try {
                // Any exception, such as when no activity handles the home intent, is shown as a
                // toast rather than crashing.
                openHomeScreen()
            } catch (e: Exception) {
                showToast(e.message.toString())
            }
        }

        binding.btnRefresh.setOnClickListener {
            // Refresh resends the broadcast but leaves the flag as it is.
            sendRefreshBroadcast()
            showToast(getString(R.string.refresh_all_widget_message))
        }
    }

    override fun onStart() {
        super.onStart()
        if (!getBoolean("adjust_mode", false)) {
            // Posting puts the finish on the view's message queue instead of running it in the
            // middle of onStart.
            binding.root.post {
                hostActivity.finish()
            }
        }
    }

    private fun resetAdjustMode() {
        // The flag is cleared before the broadcast so it already reads false when the broadcast is
        // sent.
        putBoolean2("adjust_mode", false)
        sendRefreshBroadcast()
    }

    private fun sendRefreshBroadcast() {
        val context = requireContext()
        val action = withPackagePrefix("adjust_mode", context)
        Intent(action).let { intent ->
            intent.setPackage(context.packageName)
            context.sendBroadcast(intent)
        }
    }

    private fun openHomeScreen() {
        val intent = Intent(Intent.ACTION_MAIN).apply {
            // NEW_TASK lets the home activity start in its own task, outside this app's.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
            addCategory(Intent.CATEGORY_HOME)
        }
        startActivity(intent)
    }


    companion object {
        private const val TAG = "AdjustWidgetModeFragment"

        @JvmStatic
        fun newInstance() = AdjustWidgetModeFragment().apply {
            arguments = Bundle()
        }
    }
}
