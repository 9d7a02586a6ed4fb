/*
 * Shows a color picker dialog built from a data-binding layout. The title, initial color and
 * history list travel in the arguments Bundle. A chosen color, whether from the picker manager's
 * lambda or from the confirm button, goes to the parent fragment if it implements Callback,
 * otherwise to the activity, otherwise to colorListener, and then the dialog closes. colorListener
 * is held only in a field, not in the Bundle.
 */
package me.sysavan.widgetx.colorpicker

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.DialogFragment
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.LayoutColorPickerBinding

class ColorPickerDialogFragment : DialogFragment() {

    companion object {
        const val ARG_TITLE = "title"
        const val ARG_INIT_COLOR = "init_color"
        const val ARG_HISTORIES = "histories"

        fun newInstance(title: String, initColor: Int?, histories: ArrayList<Int>, callback: ((color: Int) -> Unit)?): ColorPickerDialogFragment {
            val args = Bundle().apply {
                putString(ARG_TITLE, title)
                // A null initColor becomes the all-ones ARGB value, which is opaque white.
                putInt(ARG_INIT_COLOR, initColor ?: 0xFFFFFFFF.toInt())
                putIntegerArrayList(ARG_HISTORIES, histories)
            }
            return ColorPickerDialogFragment().apply {
                colorListener = callback
                arguments = args
            }
        }
    }

    interface Callback {
        fun onColorSelected(color: Int)
    }

    fun resolveCallback(): Callback {
        // The receiver is resolved again on every selection, so it reflects the current parent
        // fragment and activity.
        return when {
            parentFragment is Callback -> parentFragment as Callback
            activity is Callback -> activity as Callback

            // 最后兜底
            else -> object : Callback {
                override fun onColorSelected(color: Int) {
                    colorListener?.invoke(color)
                }
            }
        }
    }

    /**
     * When this is null and neither parent nor activity implements Callback, the selected color is
     * dropped.
     */
    var colorListener: ((color: Int) -> Unit)? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        val binding = DataBindingUtil.inflate<LayoutColorPickerBinding>(
            LayoutInflater.from(context), R.layout.layout_color_picker, null, false
        )
        // When the manager invokes this lambda with a color, it is delivered and the dialog closes
        // without waiting for the confirm button.
        val colorPickerManager = ColorPickerManager(binding) {
            resolveCallback().onColorSelected(it)
            dismissAllowingStateLoss()
        }
        val title = arguments?.getString(ARG_TITLE)
        // Bundle.getInt returns 0 for a missing key, so the white fallback applies only when
        // arguments itself is null.
        val initColor = arguments?.getInt(ARG_INIT_COLOR) ?: 0xFFFFFFFF.toInt()
        val histories = arguments?.getIntegerArrayList(ARG_HISTORIES) ?: arrayListOf()
        colorPickerManager.setup(initColor, histories)

        // The negative button has no listener, so it only closes the dialog.
        return AlertDialog.Builder(context)
            .setView(binding.root)
            .setTitle(title)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.confirm) { _, _ ->
                resolveCallback().onColorSelected(colorPickerManager.getColor())
                dismissAllowingStateLoss()
            }
            .create()
    }

}
