/*
 * Shows a non-cancelable dialog with two rows, one for the default music package and one for
 * notification access. Each row can be tapped only while it is unset. updateState reads both
 * settings and rewrites the rows. It runs when the dialog is built and again on every onResume, so
 * returning from a settings screen refreshes them. When both are set and auto_dismiss is true, the
 * dialog closes itself; otherwise only the positive button closes it.
 */
package me.sysavan.widgetx.ui.common.fragments

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.DialogFragment
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.FragmentMusicControlSettingsBinding
import me.sysavan.widgetx.ui.common.DialogActivity
import app.notification.NotificationAccess
import app.prefs.getString
import app.prefs.putBoolean2

class MusicControlSettingsFragment : DialogFragment(), View.OnClickListener {
    companion object {
        const val ARG_AUTO_DISMISS = "auto_dismiss"

        /**
         * autoDismiss defaults to true and is kept in arguments, so it survives re-creation of the
         * fragment.
         */
        fun createInstance(autoDismiss: Boolean = true): MusicControlSettingsFragment {
            val args = Bundle()
            args.putBoolean(ARG_AUTO_DISMISS, autoDismiss)
            return MusicControlSettingsFragment().apply {
                arguments = args
            }
        }
    }

    lateinit var binding: FragmentMusicControlSettingsBinding

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Back and outside taps cannot close the dialog.
        isCancelable = false
        val context = requireContext()
        val inflater = LayoutInflater.from(context)
        binding = DataBindingUtil.inflate(
            inflater,
            R.layout.fragment_music_control_settings, null, false
        )
        // Comparing with true makes missing arguments count as false.
        val autoDismiss = arguments?.getBoolean(ARG_AUTO_DISMISS) == true
        // binding must be inflated before this call, since updateState writes into it.
        updateState(context)
        // In auto-dismiss mode the button reads "do not remind again" and also calls putBoolean2
        // on never_show_music_control before dismissing; otherwise it only confirms and dismisses.
        return AlertDialog.Builder(context)
            .setView(binding.root)
            .setPositiveButton(if (autoDismiss) R.string.do_not_remind_again else R.string.confirm) { _, _ ->
                if (autoDismiss) {
                    "never_show_music_control".putBoolean2(true)
                }
                dismissAllowingStateLoss()
            }
            .create()
    }

    override fun onResume() {
        super.onResume()
        val context = requireContext()
        updateState(context)
    }

    private fun updateState(context: Context) {
        // A row that is already set drops its click listener, so only unset rows open a settings
        // screen.
        val defaultPackageSet = "default_music_package".getString(null) != null
        binding.tvPackageSet.text = if (defaultPackageSet) {
            binding.tvPackageSet.setOnClickListener(null)
            getString(R.string.has_been_set)
        } else {
            binding.tvPackageSet.setOnClickListener(this)
            getString(R.string.click_and_set)
        }
        val notificationAccessEnabled = NotificationAccess.isEnabled(context)
        binding.tvPermissionSet.text = if (notificationAccessEnabled) {
            binding.tvPermissionSet.setOnClickListener(null)
            getString(R.string.permission_granted)
        } else {
            binding.tvPermissionSet.setOnClickListener(this)
            getString(R.string.click_and_set)
        }
        // need_notification_listener is set false whenever both are satisfied, even with
        // auto-dismiss off; only the dismiss depends on the argument, and missing arguments skip
        // it.
        if (notificationAccessEnabled && defaultPackageSet) {
            "need_notification_listener".putBoolean2(false)
            arguments?.getBoolean(ARG_AUTO_DISMISS)?.let { autoDismiss ->
                if (autoDismiss) {
                    dismissAllowingStateLoss()
                }
            }
        }
    }

    override fun onClick(v: View?) {
        val context = v?.context
        // Only the package row goes to DialogActivity; every other click, including one with a
        // null view, opens notification access settings.
        if (v?.id == R.id.tv_package_set && context != null) {
            DialogActivity.LAUNCHER.start(context, "default_music_package")
        } else {
            startActivity(NotificationAccess.settingsIntent())
        }
    }
}
