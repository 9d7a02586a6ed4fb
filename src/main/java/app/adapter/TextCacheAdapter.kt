/*
 * Shows each TextOriginCache entry as its content text, an optional author line and its creation
 * time passed through formatRelativeTime.
 */
package app.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import app.entity.TextOriginCache
import app.util.formatRelativeTime
import app.view.gone
import app.view.visible
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.RecyclerItemTextCacheBinding
import me.sysavan.base.adapter.BaseBindingAdapter

class TextCacheAdapter : BaseBindingAdapter<TextOriginCache, RecyclerItemTextCacheBinding>() {
    override fun createBinding(inflater: LayoutInflater,
                                      parent: ViewGroup): RecyclerItemTextCacheBinding {
        return RecyclerItemTextCacheBinding.inflate(inflater, parent, false)
    }

    override fun getItemClass(): Class<TextOriginCache> {
        return TextOriginCache::class.java
    }

    override fun bind(binding: RecyclerItemTextCacheBinding,
                                 position: Int,
                                 data: TextOriginCache) {
        binding.tvContent.text = data.content
        // A null or blank author hides the author line. The other branch calls visible because a
        // recycled row may arrive hidden, and it places the author into the author_colon string.
        if (data.author.isNullOrBlank()) {
            binding.tvAuthor.gone()
        } else {
            binding.tvAuthor.visible()
            binding.tvAuthor.text = binding.root.context.getString(R.string.author_colon, data.author)
        }
        binding.tvTime.text = data.createTime.formatRelativeTime()
    }
}
