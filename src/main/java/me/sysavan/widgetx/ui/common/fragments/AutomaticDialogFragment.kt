/*
 * Shows a bottom sheet that sets bit 128 in the stored "automatic" int. It does this either at
 * once on confirm or after an async ApiManager.hasFeature(128) check on receive. Both paths read
 * the value with default 0, OR in 128, write it back with putInt2 and dismiss. The sheet cannot be
 * cancelled, so these two paths are the only ways the code closes it.
 */
package me.sysavan.widgetx.ui.common.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import app.net.ApiManager
import app.prefs.getInt
import app.prefs.putInt2
import app.util.showToastText
import app.net.resolveErrorMessage
import async.SimpleAsync
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.FragmentDialogAutomaticBinding

class AutomaticDialogFragment : BottomSheetDialogFragment() {

    lateinit var binding: FragmentDialogAutomaticBinding

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Back presses and outside touches do not dismiss the sheet.
        isCancelable = false
        // binding is lateinit, and onViewCreated depends on it being assigned here first.
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_dialog_automatic, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.btnConfirm.setOnClickListener { onConfirmClick(it) }
        binding.btnReceive.setOnClickListener { onReceiveClick(it) }
    }

    private fun onConfirmClick(view: View) {
        // Sets bit 128 of the stored flags, e.g. 0 becomes 128; a repeat leaves it set.
        putInt2("automatic", getInt("automatic", 0) or 128)
        dismissAllowingStateLoss()
    }

    private fun onReceiveClick(view: View) {
        startReceive()
    }

    private fun startReceive() {
        // requireContext throws if the fragment is not attached. The context taken here serves the
        // toasts in both the result and the error callbacks.
        val context = requireContext()
        // 128: 要查询的功能标志
        SimpleAsync(context, { ApiManager.hasFeature(128) }).postResultSafely {
            // Bit 128 is set whether the check returns true or false. Only an error leaves the
            // value unchanged and keeps the sheet open.
            putInt2("automatic", getInt("automatic", 0) or 128)
            // it is the Boolean from hasFeature, and it picks which toast text is shown.
            if (it) {
                showToastText(context, getString(R.string.receive_successful))
            } else {
                showToastText(context, getString(R.string.received_message))
            }
            dismissAllowingStateLoss()
        }.setErrorHandler {
            // The toast text comes from resolveErrorMessage applied to the exception message.
            showToastText(context, resolveErrorMessage(it.message, context))
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * The fragment reads nothing from this empty Bundle.
         */
        fun newInstance() = AutomaticDialogFragment().apply { arguments = Bundle() }
    }
}
