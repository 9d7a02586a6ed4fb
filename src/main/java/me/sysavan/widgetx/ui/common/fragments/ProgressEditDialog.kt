/*
 * Edits the progress and max strings of a ProgressElement in a dialog, writing each keystroke
 * straight into the element and reporting it through the callback with false. The dialog must be
 * built through newInstance, which sets the element and callback before the framework calls
 * onCreateDialog. The "add variable" button closes the dialog and reports the element with true.
 * Confirm only closes it, because the edits have already been applied.
 */
package me.sysavan.widgetx.ui.common.fragments

import android.app.Dialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import androidx.appcompat.app.AlertDialog
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.DialogFragment
import app.entity.ProgressElement
import app.io.KeyboardHelper
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.DialogProgressElementEditBinding

class ProgressEditDialog : DialogFragment() {
    private lateinit var progressElement: ProgressElement
    private lateinit var callback: (ProgressElement, Boolean) -> Unit
    private lateinit var binding: DialogProgressElementEditBinding
    /**
     * Empty or unparseable text, such as "12a" or "", fails toFloatOrNull, while "12.5" is kept
     * exactly as typed.
     */
    private val progressWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, index: Int, isAdd: Int, count: Int) {
        }

        override fun onTextChanged(s: CharSequence?, index: Int, isDel: Int, count: Int) {
            val text = s.toString()
            // When toFloatOrNull gives null for the text, progress is stored as "0" rather than the raw
            // input.
            progressElement.progress = if (text.toFloatOrNull() != null) {
                text
            } else {
                "0"
            }
            callback(progressElement, false)
        }

        override fun afterTextChanged(s: Editable?) {
        }
    }
    private val maxWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, index: Int, isAdd: Int, count: Int) {
        }

        override fun onTextChanged(s: CharSequence?, index: Int, isDel: Int, count: Int) {
            val text = s.toString()
            // Unparseable max falls back to "100", so clearing the field reports a max of "100"
            // rather than an empty string.
            progressElement.max = if (text.toFloatOrNull() != null) {
                text
            } else {
                "100"
            }
            callback(progressElement, false)
        }

        override fun afterTextChanged(s: Editable?) {
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        if (!::progressElement.isInitialized || !::callback.isInitialized) {
            // Recreated by the framework without newInstance; nothing to edit, so close it.
            dismissAllowingStateLoss()
            return super.onCreateDialog(savedInstanceState)
        }
        val context = requireContext()
        val inflater = LayoutInflater.from(context)
        binding = DataBindingUtil.inflate(inflater, R.layout.dialog_progress_element_edit, null, false)
        binding.tietProgress.setText(progressElement.progress)
        binding.max.setText(progressElement.max)
        // Posted so that focus and the keyboard come after the view is laid out; the cursor is
        // then placed at the end of the existing progress text.
        binding.root.post {
            binding.tietProgress.requestFocus()
            KeyboardHelper.showKeyboard(context, binding.tietProgress)
            binding.tietProgress.setSelection(progressElement.progress?.length ?: 0)
        }
        // Added after setText so that filling in the initial values fires neither the watchers nor
        // the callback.
        binding.tietProgress.addTextChangedListener(progressWatcher)
        binding.max.addTextChangedListener(maxWatcher)
        return AlertDialog.Builder(context)
            .setTitle(R.string.edit)
            .setPositiveButton(R.string.confirm) { _, _ ->
                dismissAllowingStateLoss()
            }
            .setNegativeButton(R.string.add_variable) { _, _ ->
                dismissAllowingStateLoss()
                // Runs after dismiss, and the callback sees the element with the last edits the
                // watchers already wrote.
                callback(progressElement, true)
            }
            .setView(binding.root)
            .create()
    }

    companion object {
        fun newInstance(
            progressElement: ProgressElement,
            callback: (ProgressElement, Boolean) -> Unit
        ): ProgressEditDialog {
            val dialog = ProgressEditDialog()
            // The fields are set directly rather than through arguments, so they are lost if the
            // framework recreates the dialog, which is the case onCreateDialog checks for.
            dialog.progressElement = progressElement
            dialog.callback = callback
            return dialog
        }
    }
}
