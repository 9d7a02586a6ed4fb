/*
 * Shows widget previews in a list. Each ImageViewBinder item draws itself into the row's
 * ImageView, so this delegate only inflates the row layout and hands the view over.
 */
package app.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import me.sysavan.base.adapter.BaseBindingAdapter
import app.widget4.ImageViewBinder
import me.sysavan.widgetx.databinding.RecyclerItemWidgetPreviewBinding

class WidgetPreviewDelegate : BaseBindingAdapter<ImageViewBinder, RecyclerItemWidgetPreviewBinding>() {

    override fun createBinding(
        inflater: LayoutInflater,
        parent: ViewGroup,
    ): RecyclerItemWidgetPreviewBinding {
        return RecyclerItemWidgetPreviewBinding.inflate(inflater, parent, false)
    }

    override fun getItemClass(): Class<ImageViewBinder> {
        return ImageViewBinder::class.java
    }

    override fun bind(
        binding: RecyclerItemWidgetPreviewBinding,
        position: Int,
        data: ImageViewBinder,
    ) {
        // All drawing is left to the item, and this delegate sets nothing else on the view.
        data.bind(binding.iv)
    }
}
