/*
 * Loads widgets for the isTemp argument, wraps each one in ElementWidgetWrapper and shows them in
 * the base selector grid. A tapped item is handed to the host's Callback. setupViews registers an
 * image binder and an empty-state binder whose message depends on isTemp. setupListeners runs the
 * load in the background through SimpleAsync and passes the wrapped list to the adapter.
 * newInstance is how isTemp gets set; without arguments it counts as false.
 */
package me.sysavan.widgetx.ui.common.fragments.resourceselector

import app.adapter.EmptyStateAdapter
import app.adapter.ImageWidgetAdapter
import android.os.Bundle
import async.SimpleAsync
import me.sysavan.widgetx.R
import app.widget4.DialogInfo
import app.widget4.ElementWidgetWrapper
import app.widget3.WidgetRepository2

class ElementWidgetSelectorFragment : BaseSelectorFragment<ElementWidgetWrapper>() {

    override fun setupListeners(savedInstanceState: Bundle?) {
        // The flag is read inside the background work; a missing bundle or key gives false.
        SimpleAsync(
            context = requireContext(),
            backgroundWork = {
                val isTemp = arguments?.getBoolean(ARG_IS_TEMP) ?: false
                WidgetRepository2().loadWidgets(isTemp).map {
                    ElementWidgetWrapper(it)
                }
            }
        )
            .postResultSafely {
                adapter.setModels(it)
            }
            .setErrorHandler {
                // The toast shows the failure's message. A null message appears as the text
                // "null", because Kotlin's toString on a nullable value returns that.
                showToast(it.message.toString())
            }
    }

    override fun setupViews(savedInstanceState: Bundle?) {
        super.setupViews(savedInstanceState)
        // 单一类型的 Binder 可通过传入一个 Lambda 成为 ClickListener
        adapter.register(ImageWidgetAdapter(null) { selectedItem, _, _ ->
            getCallback().onItemSelected(selectedItem)
        })

        val isTemp = arguments?.getBoolean(ARG_IS_TEMP) ?: false
        // true gives template_empty_title; false or a missing argument gives widget_empty_title.
        // The drawable is the same in both cases.
        val emptyMessage = if (isTemp) getString(R.string.template_empty_title) else getString(R.string.widget_empty_title)
        adapter.setEmptyBinder(
            EmptyStateAdapter(
                emptyModel = DialogInfo(
                    R.drawable.ic_template_empty,
                    emptyMessage
                )
            )
        )
    }

    /**
     * Fixes T, so a host can implement this instead of Callback<ElementWidgetWrapper>. getCallback
     * accepts either, because it checks only the raw Callback type.
     */
    interface ElementCallback : Callback<ElementWidgetWrapper>

    companion object {
        const val ARG_IS_TEMP = "isTemp"

        fun newInstance(isTemp: Boolean): ElementWidgetSelectorFragment {
            return ElementWidgetSelectorFragment().apply {
                val args = Bundle()
                args.putBoolean(ARG_IS_TEMP, isTemp)
                arguments = args
            }
        }
    }

}
