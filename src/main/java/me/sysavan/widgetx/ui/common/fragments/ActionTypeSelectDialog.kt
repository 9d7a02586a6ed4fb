/*
 * Shows a dialog listing action type numbers by their labels and passes the number the user taps
 * to a callback. The caller gives both the numbers and the callback through newInstance.
 * onCreateDialog turns each number into a row through the lazy labels map. A tap sends
 * items[which], the number at the tapped row, to the callback and then closes the dialog. Neither
 * value goes into the fragment arguments, so only the instance built by newInstance holds them.
 */
package me.sysavan.widgetx.ui.common.fragments

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import me.sysavan.widgetx.R

/**
 * 事件动作选择对话框
 */
class ActionTypeSelectDialog : DialogFragment() {

    /**
     * The order of this array sets the row order, and onItemClick uses the tapped row index to
     * read back the number at that position.
     */
    private var items = arrayOf<Int>()
    private var onItemSelectedListener: ((Int) -> Unit)? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        if (onItemSelectedListener == null) {
            // Recreated by the framework without its items and callback, so it closes.
            dismissAllowingStateLoss()
            return super.onCreateDialog(savedInstanceState)
        }
        // A number with no entry in labels shows as an empty row but can still be picked. For
        // example, items [1, 99] gives the launch_app label and "", and tapping the second row
        // returns 99.
        val strings =
                items.map { labels[it] ?: "" }.toTypedArray()
        return AlertDialog.Builder(context)
            .setTitle(getString(R.string.action_type_select_title))
            .setItems(strings) { dialog, which -> onItemClick(dialog, which) }
            .setNegativeButton(R.string.cancel) { dialog, which -> onNegativeClick(dialog, which) }
            .create()
    }

    private fun onItemClick(dialog: DialogInterface, which: Int) {
        // The callback runs before the dialog is dismissed, so it sees the dialog still open.
        onItemSelectedListener?.invoke(items[which]) //返回处理结果
        dialog.dismiss()
    }

    private fun onNegativeClick(dialog: DialogInterface, which: Int) {
        dismiss()
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

    // 动作类型编号 -> 显示名称
    private val labels by lazy {
        // The map is built lazily, so getString first runs inside onCreateDialog, when the
        // fragment has a context.
        mapOf(
            REMOVE_EVENT_TYPE to getString(R.string.remove_event),
            -2 to getString(R.string.preset_actions),
            0 to getString(R.string.view_origin),
            8 to getString(R.string.view_other_image),
            1 to getString(R.string.launch_app),
            11 to getString(R.string.popups),
            7 to getString(R.string.show_next),
            2 to getString(R.string.open_link),
            3 to getString(R.string.open_qq_conversation),
            4 to getString(R.string.open_wechat_conversation),
            5 to getString(R.string.send_sms_to),
            6 to getString(R.string.call_somebody),
            9 to getString(R.string.refresh_text),
            10007 to getString(R.string.quickly_app)
        )
    }

    companion object {
        const val REMOVE_EVENT_TYPE = -1

        /**
         * Fields are set on the new instance directly, not through a Bundle.
         */
        fun newInstance(
            items: Array<Int>,
            callback: (Int) -> Unit
        ) = ActionTypeSelectDialog().apply {
            this.items = items
            this.onItemSelectedListener = callback
        }
    }
}
