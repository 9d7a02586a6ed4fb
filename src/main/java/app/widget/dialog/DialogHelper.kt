/*
 * Builds and shows the app's helper dialogs: confirming a widget action and returning it as the
 * activity result, a tip shown until acknowledged, a color picker with a saved history, and an
 * integer editor that can also ask for a variable. Outcomes go to the activity result or to caller
 * callbacks. Only the tip flag and the color history outlive a dialog, both in preferences.
 */
package app.widget.dialog

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.LayoutInflater
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.FragmentManager
import app.entity.WidgetAction
import app.io.DeviceInfo
import app.io.KeyboardHelper
import app.prefs.getBoolean
import app.prefs.putBoolean2
import app.prefs.getStringList
import app.prefs.putStringList
import app.util.argbToHex
import app.util.getDescriptionText
import app.util.toArrayList
import app.view.gone
import me.sysavan.base.common.CommonDialogFragment
import me.sysavan.widgetx.R
import me.sysavan.widgetx.colorpicker.ColorPickerDialogFragment
import me.sysavan.widgetx.databinding.DialogActionConfirmBinding
import me.sysavan.widgetx.databinding.DialogValueEditBinding

object DialogHelper {

    /**
     * 确认事件弹窗
     * @param action 要确认的事件
     * @param activity 上下文，在这里展示上下文
     */
    fun showActionConfirm(action: WidgetAction, activity: Activity) {
        val viewBind: DialogActionConfirmBinding =
            DataBindingUtil.inflate(
                activity.layoutInflater,
                R.layout.dialog_action_confirm, null, false
            )
        val content = action.getDescriptionText(activity)
        viewBind.tvContent.text = content
        // Types 1 and 10007 never show the description line; for other types it is shown unless it
        // would duplicate what is already visible.
        if (action.type == 1 ||
            action.type == 10007 ||
            // data和description相同的时候，就不再额外显示一个描述了
            action.data == action.description || content == action.description
        ) {
            viewBind.tvDesc.gone()
        } else {
            viewBind.tvDesc.text = activity.getString(
                R.string.desc_colon_xx,
                action.description
            )
        }
        AlertDialog.Builder(activity)
            .setTitle(R.string.add_event_confirm_title)
            .setView(viewBind.root)
            .setNegativeButton(R.string.cancel, ::dismissDialog)
            .setPositiveButton(R.string.confirm) { dialog: DialogInterface, _: Int ->
                dialog.dismiss()
                onConfirmAction(action, activity)
            }
            .show()
    }

    /**
     * Hands the action back under the extra key action_result with RESULT_OK, then finishes.
     * WidgetAction must be storable as an Intent extra for this call to compile.
     */
    fun onConfirmAction(action: WidgetAction, activity: Activity) {
        val result = Intent().apply {
            putExtra("action_result", action)
        }
        activity.setResult(Activity.RESULT_OK, result)
        activity.finish()
    }


    /**
     * 首次添加封面时的提示
     */
    fun showFirstAddCoverTip(fragmentManager: FragmentManager, context: Context) {
        // The flag defaults to true. Only the positive button clears it, so closing the tip any
        // other way shows it again next time.
        if (getBoolean("is_first_add_album_cover", true)) {
            val dialog = CommonDialogFragment.newInstance().apply {
                setMessage(context.getString(R.string.first_add_cover_message))
                setPositiveText(context.getString(R.string.i_know))
                setPositiveListener { _, _ ->
                    putBoolean2("is_first_add_album_cover", false)
                    // Unlike plain dismiss, this does not throw once the fragment manager has
                    // saved its state.
                    dismissAllowingStateLoss()
                }
            }
            dialog.show(fragmentManager, null)
        }
    }

    fun showColorPicker(fragmentManager: FragmentManager, viewColor: TextView, title: String, callback: (Int) -> Unit) {
        // Stored entries that do not parse as Int are dropped.
        val colorHistories = getStringList("color_histories")
            .mapNotNull { it.toIntOrNull() }
            .toArrayList()
        // Starts from the text color for the empty state set, falling back to the default color.
        val defaultColor = viewColor.textColors.getColorForState(intArrayOf(), viewColor.textColors.defaultColor)
        ColorPickerDialogFragment.newInstance(title, defaultColor, colorHistories, { color ->
            viewColor.setTextColor(color)
            // A dark color gets the light background and a light color the dark one, so the hex
            // text stays readable.
            if (DeviceInfo.isDarkColor(color)) {
                viewColor.setBackgroundResource(R.color.backgroundNormalLight)
            } else {
                viewColor.setBackgroundResource(R.color.backgroundNormalDark)
            }
            viewColor.text = color.argbToHex("#")
            // A color already in history keeps its place. Example: 24 stored colors plus a new one
            // gives 25 with the new one at index 0, and the save below drops the last.
            if (!colorHistories.contains(color)) {
                colorHistories.add(0, color)
            }
            // The history is saved as strings. Above 24 entries, only the first 24 are written
            // back.
            if (colorHistories.size > 24) {
                colorHistories.subList(0, 24).map { it.toString() }.toArrayList()
                    .also {
                        putStringList("color_histories", it)
                    }
            } else {
                colorHistories.map { it.toString() }.toArrayList().also {
                    putStringList("color_histories", it)
                }
            }
            callback(color)
        }).show(fragmentManager, null)
    }

    fun showValueEditDialog(
        context: Context,
        title: String,
        default: Int,
        variableType: Int,
        callback: (value: Int, isVariable: Boolean) -> Unit
    ) {
        val viewBind: DialogValueEditBinding =
            DataBindingUtil.inflate(LayoutInflater.from(context), R.layout.dialog_value_edit, null, false)
        viewBind.tilValue.hint = title
        viewBind.tietValue.setText(default.toString())
        // Posting runs the focus and selection after the view is attached, not while the dialog is
        // still being built.
        viewBind.root.post {
            focusAndSelectText(context, viewBind)
        }
        val dialogBuilder = AlertDialog.Builder(context)
            .setTitle(title)
            .setView(viewBind.root)
            .setPositiveButton(R.string.confirm) { _, _ ->
                onValueEditConfirm(callback, viewBind)
            }
        // Only -1 leaves out the add-variable button; variableType is not read anywhere else here.
        if (variableType != -1) {
            dialogBuilder.setNegativeButton(R.string.add_variable) { _: DialogInterface, _: Int ->
                onAddVariableClick(callback)
            }
        }
        dialogBuilder.show()
    }

    private fun focusAndSelectText(context: Context, viewBind: DialogValueEditBinding) {
        KeyboardHelper.showKeyboard(context, viewBind.tietValue)
        // 选中全部文字
        viewBind.tietValue.setSelection(0, viewBind.tietValue.length())
    }

    /**
     * Reports a variable choice as the fixed value -1 with isVariable true, so callers must check
     * the flag, not the value.
     */
    private fun onAddVariableClick(callback: (value: Int, isVariable: Boolean) -> Unit) {
        val isVariable = true
        val value = -1
        callback(value, isVariable)
    }

    private fun onValueEditConfirm(callback: (value: Int, isVariable: Boolean) -> Unit, viewBind: DialogValueEditBinding) {
        val isVariable = false
        // Empty or non-numeric text, or a number outside Int range, becomes 0.
        val value = viewBind.tietValue.text.toString().toIntOrNull() ?: 0
        callback(value, isVariable)
    }

    /**
     * Has the DialogInterface.OnClickListener shape, so it can be passed as ::dismissDialog.
     */
    private fun dismissDialog(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
