/*
 * Renders each DisplayValue as a checkable button labelled with the name it resolves from the
 * row's context, and passes the value to clickListener when the button is tapped.
 */
package app.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.model.DisplayValue
import me.sysavan.widgetx.databinding.RecyclerItemBtnVariableBinding
import me.sysavan.base.adapter.BaseBindingAdapter

class VariableAdapter(
    val clickListener: (DisplayValue) -> Unit,
) : BaseBindingAdapter<DisplayValue, RecyclerItemBtnVariableBinding>() {
    override fun getItemClass(): Class<DisplayValue> = DisplayValue::class.java
    override fun createBinding(
        inflater: LayoutInflater,
        parent: ViewGroup,
    ): RecyclerItemBtnVariableBinding =
        RecyclerItemBtnVariableBinding.inflate(inflater, parent, false)

    private fun onItemClick(displayValue: DisplayValue, view: View) {
        clickListener(displayValue)
    }

    override fun bind(
        binding: RecyclerItemBtnVariableBinding,
        position: Int,
        data: DisplayValue,
    ) {
        // displayName takes a Context, so the label is resolved at bind time.
        binding.cbVariable.text = data.displayName(binding.root.context)
        // The listener is replaced on each bind so a recycled button reports the value it
        // currently shows.
        binding.cbVariable.setOnClickListener {
            onItemClick(data, it)
        }
    }
}
