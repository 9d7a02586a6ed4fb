/*
 * Shows a dialog of widget variables. Picking one passes the caller its symbol wrapped in braces,
 * and the optional remove button passes null. newInstance puts the type filter and removable flag
 * in the arguments and keeps the callback in a field, so it should be used instead of the bare
 * constructor. onCreateDialog reads the arguments, builds the list and adapter, then the
 * AlertDialog. Every choice closes the dialog with dismissAllowingStateLoss.
 */
package me.sysavan.widgetx.widget.element.fragments

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater

import androidx.appcompat.app.AlertDialog
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.DialogFragment

import java.util.ArrayList

import app.widget.config.WidgetInfoItems

import app.model.SimpleVariableModel
import app.model.SpliceVariableModel
import app.model.DisplayValue

import me.sysavan.base.adapter.RecyclerAdapter
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.DialogFragmentQuickVariableBinding

import app.layout.LayoutManagers

import app.adapter.VariableAdapter as VariableBinder

class QuickVariableDialogFragment : DialogFragment() {
    private lateinit var binding: DialogFragmentQuickVariableBinding
    /**
     * Set only in newInstance; a dialog the system recreates keeps this no-op.
     */
    private var callback: (String?) -> Unit = {}

    companion object {
        const val TYPE_KEY = "type"
        const val NEED_REMOVE_KEY = "need_remove"

        fun newInstance(
            type: IntArray? = null,
            removable: Boolean = false,
            callback: ((String?) -> Unit)
        ): QuickVariableDialogFragment {
            val argument = Bundle().apply {
                putIntArray(TYPE_KEY, type)
                putBoolean(NEED_REMOVE_KEY, removable)
            }
            return QuickVariableDialogFragment().apply {
                this.callback = callback
                arguments = argument
            }
        }
    }

    /**
     * Passing null is how the caller tells a removal apart from a picked variable.
     */
    private fun onRemoveClicked(di: DialogInterface, i: Int) {
        callback.invoke(null)
        dismissAllowingStateLoss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        binding = DataBindingUtil.inflate(
            LayoutInflater.from(requireContext()),
            R.layout.dialog_fragment_quick_variable, null, false
        )

        // A null array means no filter, so every item is listed, including Splice models. With an
        // array, only SimpleVariableModel items whose type is in it are kept, so an empty array
        // gives an empty list.
        val needShow = arguments?.getIntArray(TYPE_KEY)
        val result = if (needShow == null) {
            WidgetInfoItems.getInstance(requireContext()).items
        } else {
            ArrayList<DisplayValue>().also {
                WidgetInfoItems.getInstance(requireContext()).items.forEach { variableModel ->
                    if (variableModel is SimpleVariableModel && needShow.contains(variableModel.type)) {
                        it.add(variableModel)
                    }
                }
            }
        }
        binding.a.layoutManager = LayoutManagers.newHorizontalStaggered(3)
        val adapter = RecyclerAdapter(result)
        // Both model classes share this binder, so any tap sends symbol("{", "}") of that variable
        // and closes the dialog.
        val binder = VariableBinder { variable ->
            callback.invoke(variable.symbol("{", "}"))
            dismissAllowingStateLoss()
        }
        adapter.bind(SimpleVariableModel::class.java, binder)
        adapter.bind(SpliceVariableModel::class.java, binder)
        binding.a.adapter = adapter
        val alertDialog = AlertDialog.Builder(requireContext())
            .setTitle(R.string.click_and_add_variable)
            .setView(binding.root)
        // getBoolean yields false when the key is missing, so the button appears only after
        // newInstance with removable true.
        if (arguments?.getBoolean(NEED_REMOVE_KEY) == true) {
            alertDialog.setPositiveButton(
                R.string.remove_variable
            ) { di, i ->
                onRemoveClicked(
                    di,
                    i
                )
            }
        }
        return alertDialog.create()
    }


}
