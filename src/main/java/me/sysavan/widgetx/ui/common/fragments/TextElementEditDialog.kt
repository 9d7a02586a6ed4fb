/*
 * Edits a TextElement's text and author in a dialog, writing each change straight into the shared
 * element. create() must set the element and the callback before the dialog is shown.
 * onCreateDialog then inflates a bound layout, fills both fields, attaches the two watchers and
 * builds an AlertDialog. Every keystroke invokes the callback with false, and the negative button
 * invokes it with true.
 */
package me.sysavan.widgetx.ui.common.fragments

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import androidx.appcompat.app.AlertDialog
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.DialogFragment
import app.entity.TextElement
import app.io.KeyboardHelper
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.DialogTextElementEditBinding

class TextElementEditDialog : DialogFragment() {
    /**
     * The Boolean is false for live edits coming from the watchers and true only from
     * submitCallback.
     */
    private lateinit var callback: Function2<TextElement, Boolean, Unit>
    /**
     * Both watchers mutate this object in place, so the caller's instance changes as the user
     * types.
     */
    private lateinit var textElement: TextElement
    private lateinit var binding: DialogTextElementEditBinding

    companion object {
        fun create(
            textElement: TextElement,
            callback: Function2<TextElement, Boolean, Unit>
        ): TextElementEditDialog {
            // Fields are assigned directly rather than through an arguments Bundle, so they are
            // not restored when the system recreates the fragment.
            val dialog = TextElementEditDialog()
            dialog.textElement = textElement
            dialog.callback = callback
            return dialog
        }
    }

    private fun focusAndSelectText(context: Context) {
        binding.tietText.requestFocus()
        KeyboardHelper.showKeyboard(context, binding.tietText)
        val text = textElement.text
        // Null text counts as length 0, which puts the cursor at position 0.
        val length = text?.length ?: 0
        // The placeholder text is selected entirely so typing replaces it
        if (text.equals(getString(R.string.click_and_edit), ignoreCase = false)) {
            binding.tietText.setSelection(0, length)
        } else {
            // Otherwise the cursor goes after the last character, e.g. text "Hi" gives selection
            // 2.
            binding.tietText.setSelection(length)
        }
    }

    private val textElementWatcher = object : TextWatcher {
        override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {

        }

        override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
            // Stores the whole current field content rather than only the changed range described
            // by the int parameters.
            textElement.text = charSequence.toString()
            callback.invoke(textElement, false)
        }

        override fun afterTextChanged(editable: Editable?) {

        }
    }

    private val authorWatcher = object : TextWatcher {
        override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
        }

        override fun onTextChanged(chars: CharSequence?, start: Int, before: Int, count: Int) {
            // Blank input such as "  " clears the author to null instead of storing whitespace.
            if (chars == null || chars.isBlank()) {
                textElement.author = null
            } else {
                textElement.author = chars.toString()
            }
            callback.invoke(textElement, false)
        }

        override fun afterTextChanged(p0: Editable?) {
        }
    }

    private fun dismissDialog(di: DialogInterface, i: Int) {
        // dismissAllowingStateLoss does not throw if the fragment's state has already been saved.
        dismissAllowingStateLoss()
    }

    private fun submitCallback(di: DialogInterface, i: Int) {
        callback.invoke(textElement, true)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        if (!this::textElement.isInitialized || !this::callback.isInitialized) {
            // Recreated by the system without create(), so there is nothing to edit.
            dismissAllowingStateLoss()
            return super.onCreateDialog(savedInstanceState)
        }
        val context = requireContext()
        val inflater = LayoutInflater.from(context)
        // No parent and no attach, because the AlertDialog hosts this view through setView.
        binding = DataBindingUtil.inflate(inflater, R.layout.dialog_text_element_edit, null, false)
        binding.tietText.setText(textElement.text)
        binding.tietAuthor.setText(textElement.author)
        // Focus and select the text once the view has been laid out
        binding.root.post {
            focusAndSelectText(context)
        }
        // Watchers are added after setText, so filling the fields initially does not fire the
        // callback.
        binding.tietText.addTextChangedListener(textElementWatcher)
        binding.tietAuthor.addTextChangedListener(authorWatcher)
        // AlertDialog closes itself after either button, so submitCallback needs no dismiss of its
        // own.
        return AlertDialog.Builder(context)
            .setTitle(R.string.edit)
            .setPositiveButton(R.string.confirm, this::dismissDialog)
            .setNegativeButton(R.string.add_variable, this::submitCallback)
            .setView(binding.root)
            .create()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
