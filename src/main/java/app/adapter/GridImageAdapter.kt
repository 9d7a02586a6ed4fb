/*
 * Shows a grid of images, each item a string that is passed straight to the loader. The same
 * string also names the preview's transition. A tap reports the string, the preview view and the
 * position.
 */
package app.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.view.ViewCompat
import me.sysavan.base.adapter.BaseBindingAdapter
import app.io.ImageLoader
import me.sysavan.widgetx.databinding.RecyclerItemGridImageBinding

/**
 * 图片格子的adapter
 */
class GridImageAdapter(
    val onClick: (String, ImageView, Int) -> Unit,
) : BaseBindingAdapter<String, RecyclerItemGridImageBinding>() {
    override fun getItemClass(): Class<String> = String::class.java

    override fun createBinding(
        inflater: LayoutInflater,
        parent: ViewGroup
    ): RecyclerItemGridImageBinding {
        return RecyclerItemGridImageBinding.inflate(inflater, parent, false)
    }

    override fun bind(binding: RecyclerItemGridImageBinding, position: Int, data: String) {
        // Two equal strings in the list would give two previews the same transition name.
        ViewCompat.setTransitionName(binding.ivPreview, data)
        // The string is loaded as is, without the toFileUri conversion the widget adapters use.
        ImageLoader.loadUri(binding.ivPreview, data)
        binding.root.setOnClickListener {
            // The order here is (data, view, position), unlike the (model, position, view) order
            // of the image-widget adapters.
            onClick(
                data, binding.ivPreview, position
            )
        }
    }
}
