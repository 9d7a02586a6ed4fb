package app.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import app.base.BaseBindingAdapter
import app.widget4.ImageViewBinder
import me.sysavan.widgetx.databinding.RecyclerItemWidgetPreviewBinding

/**
 * Drawing is left entirely to each ImageViewBinder, so every item decides how its preview fills
 * iv.
 */
class WidgetPreviewDelegate : BaseBindingAdapter<ImageViewBinder, RecyclerItemWidgetPreviewBinding>() {

    override fun createBinding(
        inflater: LayoutInflater,
        parent: ViewGroup,
    ): RecyclerItemWidgetPreviewBinding {
        return RecyclerItemWidgetPreviewBinding.inflate(inflater, parent, false)
    }

    override fun modelClass(): Class<ImageViewBinder> {
        return ImageViewBinder::class.java
    }

    override fun bindItem(
        binding: RecyclerItemWidgetPreviewBinding,
        position: Int,
        data: ImageViewBinder,
    ) {
        data.bind(binding.iv)
    }
}
