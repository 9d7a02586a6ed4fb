/*
 * Lists open-source entries, each showing a title and a URL. A tap on a row hands its OpenSource
 * to onClick.
 */
package app.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import me.sysavan.base.adapter.BaseBindingAdapter
import app.model.OpenSource
import me.sysavan.widgetx.databinding.RecyclerItemOpenSourceBinding

class OpenSourceAdapter(
    val onClick: (OpenSource) -> Unit
) : BaseBindingAdapter<OpenSource, RecyclerItemOpenSourceBinding>() {
    override fun getItemClass(): Class<OpenSource> = OpenSource::class.java

    override fun createBinding(
        inflater: LayoutInflater,
        parent: ViewGroup
    ): RecyclerItemOpenSourceBinding {
        return RecyclerItemOpenSourceBinding.inflate(inflater, parent, false)
    }

    override fun bind(binding: RecyclerItemOpenSourceBinding, position: Int, data: OpenSource) {
        binding.tvTitle.setText(data.title)
        binding.tvUrl.setText(data.url)
        // The whole entry goes to onClick, not just the URL, so the caller decides what a tap
        // opens.
        binding.root.setOnClickListener {
            onClick(data)
        }
    }
}
