/*
 * Binds plain strings into the label row layout. No per-item state is kept, so bind rewrites both
 * the text and the click listener each time a row is reused.
 */
package app.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import me.sysavan.widgetx.databinding.RecyclerItemLabelBinding
import me.sysavan.base.adapter.BaseBindingAdapter

/**
 * Each item is the label text itself, and a tap on the row passes it to onClick.
 */
class LabelAdapter(
     val onClick: (String) -> Unit) :
    BaseBindingAdapter<String, RecyclerItemLabelBinding>() {
    override fun createBinding(inflater: LayoutInflater,
                                      parent: ViewGroup): RecyclerItemLabelBinding {
        return RecyclerItemLabelBinding.inflate(inflater, parent, false)
    }

    override fun getItemClass(): Class<String> {
        return String::class.java
    }

    override fun bind(binding: RecyclerItemLabelBinding,
                                 position: Int,
                                 data: String) {
        binding.tvLabel.text = data
        // The lambda captures data rather than the position, so a tap reports the string this row
        // was last bound to.
        binding.root.setOnClickListener { onClick(data) }
    }
}
