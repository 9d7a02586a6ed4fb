/*
 * Lists TextOrigin entries with their title, URL and a favicon requested from the URL's
 * /favicon.ico, with a default drawable as fallback. A row tap passes the entry and its position
 * at bind time to onClick.
 */
package app.adapter

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.entity.TextOrigin
import app.io.ImageLoader
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.RecyclerItemTextOriginBinding
import me.sysavan.base.adapter.BaseBindingAdapter

class OriginAdapter(
    val onClick: (TextOrigin, Int) -> Unit) :
    BaseBindingAdapter<TextOrigin, RecyclerItemTextOriginBinding>() {
    override fun createBinding(inflater: LayoutInflater,
                                      parent: ViewGroup): RecyclerItemTextOriginBinding {
        return RecyclerItemTextOriginBinding.inflate(inflater, parent, false)
    }

    override fun getItemClass(): Class<TextOrigin> {
        return TextOrigin::class.java
    }

    override fun bind(binding: RecyclerItemTextOriginBinding,
                                 position: Int,
                                 data: TextOrigin) {
        binding.tvTitle.text = data.title
        binding.tvUrl.text = data.url
        var favicon = "${data.url}/favicon.ico"
        // 将地址中的双斜杠替换为单斜杠（协议部分除外）
        if (favicon.contains("//")) {
            favicon = favicon.replace(Regex("(?<!:)//+"), "/")
        }
        val defaultDrawable =
            binding.root.context.resources.getDrawable(R.drawable.ic_default_text_origin)
        ImageLoader.load(binding.iv, Uri.parse(favicon), -1, defaultDrawable)
        // The position is captured when the row is bound, so it is the row's index as of this
        // bind.
        binding.root.setOnClickListener { notifyItemClick(data, position, it) }
}

  private  fun notifyItemClick(data: TextOrigin, position: Int, view: View) {
        onClick.invoke(data, position)
    }
}
