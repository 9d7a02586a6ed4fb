/*
 * Renders a single "download more fonts" entry at the end of a list, reusing the typeface row
 * layout and calling onClick when tapped.
 */
package app.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import me.sysavan.base.adapter.BaseBindingAdapter
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.RecyclerItemTypefaceBinding

class DownloadMoreDelegate(val onClick: () -> Unit) :
    BaseBindingAdapter<Unit, RecyclerItemTypefaceBinding>() {
    override fun createBinding(
        inflater: LayoutInflater,
        parent: ViewGroup
    ): RecyclerItemTypefaceBinding {
        return RecyclerItemTypefaceBinding.inflate(inflater, parent, false)
    }

    /**
     * The item type is Unit, so this row carries no data and bind ignores its data argument.
     */
    override fun getItemClass(): Class<Unit> {
        return Unit::class.java
    }

    override fun bind(binding: RecyclerItemTypefaceBinding, position: Int, data: Unit) {
        binding.tvName.text = binding.root.resources.getString(R.string.download_more_font)
        binding.root.setOnClickListener { onClick() }
    }
}
