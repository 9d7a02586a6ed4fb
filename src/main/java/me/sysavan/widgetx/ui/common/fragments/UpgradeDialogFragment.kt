/*
 * Shows a confirmation dialog for an app update described by an UpgradeModel that travels as a
 * JSON string in the fragment arguments. newInstance stores the string under JSON_KEY, and
 * onCreateDialog reads it back, parses it with Gson, and fills in the title, changelog text and
 * three buttons. Ignore and Update both store update.version under "app_version_ignore" through
 * putLong2, but Update does so only when download is non-null, after opening that address with an
 * ACTION_VIEW intent.
 */
package me.sysavan.widgetx.ui.common.fragments

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import app.model.UpgradeModel
import app.prefs.putLong2
import me.sysavan.widgetx.R
import com.google.gson.Gson

class UpgradeDialogFragment : DialogFragment() {

    companion object {
        const val JSON_KEY = "json"

        fun newInstance(json: String): UpgradeDialogFragment {
            val fragment = UpgradeDialogFragment()
            val arguments = Bundle()
            arguments.putString(JSON_KEY, json)
            fragment.arguments = arguments
            return fragment
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val json = requireArguments().getString(JSON_KEY)
        val update = Gson().fromJson(json, UpgradeModel::class.java)
        val dialog = AlertDialog.Builder(requireContext()).apply {
            setTitle(R.string.update_info)
            setMessage(update.changelog)
            // A null listener means Cancel only closes the dialog and records nothing.
            setNegativeButton(R.string.cancel, null)
            setNeutralButton(R.string.ignore_version) { _, _ ->
                putLong2("app_version_ignore", update.version)
            }
            setPositiveButton(R.string.update) { _, _ ->
                update.download?.let {
                    val uri = Uri.parse(it)
                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                    putLong2("app_version_ignore", update.version)
                }
            }
            setCancelable(false)
        }.create()
        // DialogFragment applies its own cancelable flag to the dialog after onCreateDialog
        // returns, so this line, not the builder call, stops back presses and outside taps from
        // closing it.
        isCancelable = false
        return dialog
    }
}
