/*
 * Lists every app with a broadcast receiver for the media-button action and lets the user pick one
 * as the default music player. Labels and package names are built into two parallel lists, so the
 * index of the tapped item selects the matching package, which is saved under
 * "default_music_package" while "require_music_package" is set to false. Dismissing the dialog
 * finishes the host when it is a DialogActivity.
 */
package me.sysavan.widgetx.ui.common.fragments

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ComponentInfo
import android.content.pm.ResolveInfo
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import me.sysavan.widgetx.R
import me.sysavan.widgetx.ui.common.DialogActivity
import app.prefs.putBoolean2 as putBoolean
import app.prefs.putString2 as putString

class DefaultMusicPackageFragment : DialogFragment() {

    /**
     * which indexes schemas directly; the dialog argument is unused.
     */
    private fun onMusicPackageSelected(
        schemas: ArrayList<String>,
        dialog: DialogInterface,
        which: Int,
    ) {
        putString("default_music_package", schemas[which])
        putBoolean("require_music_package", false)
        dismissAllowingStateLoss()
    }

    fun resolveComponent(ri: ResolveInfo): ComponentInfo {
        // For results from queryBroadcastReceivers the receiver is reported in activityInfo, so
        // the chain falls through providerInfo to it.
        return ri.providerInfo ?: ri.activityInfo ?: ri.serviceInfo
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        val pm = context.packageManager


        val intent = Intent("android.intent.action.MEDIA_BUTTON")
        // Flags 0 means no extra filtering; if nothing matches, the dialog shows an empty list.
        val receivers = pm.queryBroadcastReceivers(intent, 0)

        val secondaryLabels = arrayListOf<String>()
        val schemas = arrayListOf<String>()
        // Each receiver adds one entry to both lists, keeping labels and package names aligned by
        // index.
        receivers.forEach { receiver ->
            secondaryLabels.add(receiver.loadLabel(pm).toString())
            schemas.add(resolveComponent(receiver).applicationInfo.packageName)
        }
        return AlertDialog.Builder(context)
            .setTitle(R.string.default_music_package)
            .setSingleChoiceItems(secondaryLabels.toTypedArray(), 0) { dialog: DialogInterface, which: Int ->
                onMusicPackageSelected(schemas, dialog, which)
            }
            .create()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Finishing the DialogActivity lets it act as a host that exists only for this dialog.
        if (activity is DialogActivity) {
            (activity as DialogActivity).finish()
        }
    }

    companion object {
        fun newInstance(): DefaultMusicPackageFragment {
            val args = Bundle()
            val fragment = DefaultMusicPackageFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
