/*
 * Lists RegionCode items by name, one per row. A tap on a row hands that row's RegionCode to
 * onClick.
 */
package app.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import me.sysavan.base.adapter.BaseBindingAdapter
import app.model.RegionCode
import me.sysavan.widgetx.databinding.RecyclerItemAddressNameBinding

class AddressAdapter(
    val onClick: (RegionCode) -> Unit,
) : BaseBindingAdapter<RegionCode, RecyclerItemAddressNameBinding>() {
    override fun getItemClass(): Class<RegionCode> = RegionCode::class.java

    override fun createBinding(
        inflater: LayoutInflater,
        parent: ViewGroup
    ): RecyclerItemAddressNameBinding {
        return RecyclerItemAddressNameBinding.inflate(inflater, parent, false)
    }

    override fun bind(binding: RecyclerItemAddressNameBinding, position: Int, data: RegionCode) {
        binding.tvName.text = data.name
        // The lambda captures this bind's data. A recycled row is bound again before reuse, so it
        // reports the region it now shows.
        binding.root.setOnClickListener {
            onClick(data)
        }
    }
}
