/*
 * Shows an edit dialog whose field starts with the text passed to newInstance. On confirm it hands
 * the field's current text to the stored callback and then closes. The callback lives only in a
 * field, not in the arguments Bundle, so a dialog recreated by the system has no callback and
 * confirm just closes.
 */
package me.sysavan.widgetx.ui.common.fragments

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import androidx.appcompat.app.AlertDialog
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.DialogFragment
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.DialogTextEditBinding
import app.io.KeyboardHelper

class TextEditDialog : DialogFragment() {
    private lateinit var binding: DialogTextEditBinding
    private lateinit var callback: (String) -> Unit

    companion object {
        const val ARG_TEXT = "text"

        fun newInstance(text: String, callback: (String) -> Unit): TextEditDialog {
            return TextEditDialog().also {
                val args = Bundle().apply {
                    putString(ARG_TEXT, text)
                }
                it.arguments = args
                it.callback = callback
            }
        }
    }

    /**
     * Puts the caret at the end of the text, or at position 0 for null, then focuses the field and
     * requests the soft keyboard.
     */
    private fun focusAndSelectText(text: String?, context: Context) {
        binding.tietText.setSelection(text?.length ?: 0)
        binding.tietText.requestFocus()
        KeyboardHelper.showKeyboard(context, binding.tietText)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        binding = DataBindingUtil.inflate(LayoutInflater.from(context), R.layout.dialog_text_edit, null, false)
        val text = arguments?.getString(ARG_TEXT)
        binding.tietText.setText(text)
        // Posted so that focusing and showing the keyboard run after the view is attached to the
        // dialog's window.
        binding.root.post { focusAndSelectText(text, context) }
        return AlertDialog.Builder(context)
            .setTitle(R.string.edit)
            .setPositiveButton(R.string.confirm, ::onConfirm)
            .setView(binding.root)
            .create()
    }

    private fun onConfirm(di: DialogInterface, i: Int) {
        // The isInitialized check skips the call when the dialog was recreated without going
        // through newInstance.
        if (::callback.isInitialized) callback.invoke(binding.tietText.text.toString())
        dismissAllowingStateLoss()
    }
}
