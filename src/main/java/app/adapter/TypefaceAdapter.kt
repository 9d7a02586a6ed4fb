/*
 * Lists font files by their file name, with each name drawn in its own typeface. The row's string
 * is turned into a path, then a Uri. Its last path segment becomes both the shown name and the key
 * used to load the typeface from TypefaceCache.
 */
package app.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.net.toUri
import me.sysavan.base.adapter.BaseBindingAdapter
import app.typeface.TypefaceCache
import app.util.tryToFilePath
import me.sysavan.widgetx.databinding.RecyclerItemTypefaceBinding

class TypefaceAdapter(
    val onClick: (String) -> Unit,
) : BaseBindingAdapter<String, RecyclerItemTypefaceBinding>() {
    override fun getItemClass(): Class<String> = String::class.java

    override fun createBinding(
        inflater: LayoutInflater,
        parent: ViewGroup
    ): RecyclerItemTypefaceBinding {
        return RecyclerItemTypefaceBinding.inflate(inflater, parent, false)
    }

    override fun bind(binding: RecyclerItemTypefaceBinding, position: Int, data: String) {
        val uri = data.tryToFilePath().toUri()
        // For a path of "/fonts/Foo.ttf", pathSegments is ["fonts", "Foo.ttf"], so the name is
        // "Foo.ttf". With no segments, the name is empty.
        val name = uri.pathSegments.lastOrNull() ?: ""
        binding.tvName.text = name
        val typeface = TypefaceCache.loadTypeface(binding.root.context, name)
        binding.tvName.typeface = typeface
        // The click passes the original string, not the derived file name.
        binding.root.setOnClickListener {
            onClick(data)
        }
    }
}
