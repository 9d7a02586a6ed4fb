/*
 * Lists feedback channels, each with a title and an optional description line. The description
 * view collapses when there is no text. A tap on a row passes its FeedbackChannel to callback.
 */
package app.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import me.sysavan.base.adapter.BaseBindingAdapter
import app.model.FeedbackChannel
import app.view.gone
import app.view.visible
import me.sysavan.widgetx.databinding.RecyclerItemFeedbackChannelBinding

class FeedbackChannelAdapter(
    val callback: (FeedbackChannel) -> Unit,
) : BaseBindingAdapter<FeedbackChannel, RecyclerItemFeedbackChannelBinding>() {
    override fun getItemClass(): Class<FeedbackChannel> = FeedbackChannel::class.java

    override fun createBinding(
        inflater: LayoutInflater,
        parent: ViewGroup
    ): RecyclerItemFeedbackChannelBinding {
        return RecyclerItemFeedbackChannelBinding.inflate(inflater, parent, false)
    }

    override fun bind(
        binding: RecyclerItemFeedbackChannelBinding,
        position: Int,
        data: FeedbackChannel
    ) {
        binding.tvTitle.setText(data.title)
        binding.tvDesc.setText(data.desc)
        // Both branches are needed: a recycled row may have been set to gone by an earlier item.
        // Null, empty and whitespace-only descriptions all hide the line.
        if (data.desc.isNullOrBlank()) {
            binding.tvDesc.gone()
        } else {
            binding.tvDesc.visible()
        }
        binding.root.setOnClickListener {
            callback(data)
        }
    }
}
