/*
 * Shows either a dialog made by a caller-supplied provider or an AlertDialog built from an
 * optional title, message and two buttons with their click listeners. Callers set every option as
 * a plain field before showing the fragment, and onCreateDialog reads them once. onDismiss
 * forwards to dismissListener. These fields live only in memory, so a fragment recreated from
 * saved state dismisses itself instead of rebuilding its dialog.
 */
package me.sysavan.base.common

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

class CommonDialogFragment : DialogFragment() {
    @JvmField var title: String? = null
    @JvmField var message: String? = null
    @JvmField var positiveText: String? = null
    @JvmField var negativeText: String? = null
    @JvmField var positiveListener: DialogInterface.OnClickListener? = null
    @JvmField var negativeListener: DialogInterface.OnClickListener? = null
    @JvmField var dialogProvider: (() -> Dialog)? = null
    @JvmField var dismissListener: (() -> Unit)? = null

    fun getNegativeText(): String? {
        return negativeText
    }

    fun getPositiveText(): String? {
        return positiveText
    }

    fun getDialogProvider(): (() -> Dialog)? {
        return dialogProvider
    }

    fun getMessage(): String? {
        return message
    }

    fun getNegativeListener(): DialogInterface.OnClickListener? {
        return negativeListener
    }

    fun getPositiveListener(): DialogInterface.OnClickListener? {
        return positiveListener
    }

    fun getDismissListener(): (() -> Unit)? {
        return dismissListener
    }

    fun getTitle(): String? {
        return title
    }

    fun setNegativeText(negativeText: String?) {
        this.negativeText = negativeText
    }

    fun setPositiveText(positiveText: String?) {
        this.positiveText = positiveText
    }

    fun setDialogProvider(dialogProvider: (() -> Dialog)?) {
        this.dialogProvider = dialogProvider
    }

    fun setMessage(message: String?) {
        this.message = message
    }

    fun setNegativeListener(negativeListener: DialogInterface.OnClickListener?) {
        this.negativeListener = negativeListener
    }

    fun setPositiveListener(positiveListener: DialogInterface.OnClickListener?) {
        this.positiveListener = positiveListener
    }

    fun setDialogCreator(dialogProvider: (() -> Dialog)?) = setDialogProvider(dialogProvider)

    fun setDismissListener(dismissListener: (() -> Unit)?) {
        this.dismissListener = dismissListener
    }

    fun setTitle(title: String?) {
        this.title = title
    }

    fun createDialog(): AlertDialog {
        // Each part is added only when non-null, so a null button text leaves that button out even
        // if its listener is set. context!! throws if the fragment is not attached.
        val builder = AlertDialog.Builder(context!!)
        getTitle()?.let { builder.setTitle(it) }
        getMessage()?.let { builder.setMessage(it) }
        getPositiveText()?.let { builder.setPositiveButton(it, getPositiveListener()) }
        getNegativeText()?.let { builder.setNegativeButton(it, getNegativeListener()) }
        return builder.create()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        if (savedInstanceState != null) {
            // Recreated by the framework without its settings and listeners, so it closes.
            dismissAllowingStateLoss()
            // A default Dialog is still returned because the method must return one, even though
            // dismissal has already been requested.
            return super.onCreateDialog(savedInstanceState)
        }
        // A provider, when set, takes priority and the title, message and button fields are
        // ignored.
        return dialogProvider?.invoke() ?: createDialog()
    }

    override fun onDismiss(dialog: DialogInterface) {
        // The callback runs after the fragment's own dismiss handling and fires on every
        // dismissal, whether from a button, a cancel or a dismiss call.
        super.onDismiss(dialog)
        dismissListener?.invoke()
    }

    companion object {
        @JvmStatic
        fun newInstance(): CommonDialogFragment {
            return CommonDialogFragment()
        }

        @JvmStatic
        fun newInstance(dialogProvider: () -> Dialog) = newInstance().apply { setDialogProvider(dialogProvider) }

        @JvmStatic
        fun create() = newInstance()
    }
}
