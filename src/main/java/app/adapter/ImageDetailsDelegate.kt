/*
 * Binds an ImageWidgetGroup row: it loads the image and applies its corner radius, circle flag,
 * rotation and alpha to the preview. An unused label appears when no widget refers to the image,
 * and only images without an imageKey respond to taps.
 */
package app.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import me.sysavan.base.adapter.BaseBindingAdapter
import app.util.isOne
import app.util.toAlphaFloat
import app.widget4.ImageWidgetGroup
import image.loadIntoImageView
import me.sysavan.widgetx.databinding.RecyclerItemImageDetailsBinding

class ImageDetailsDelegate(val onClick: (ImageWidgetGroup) -> Unit) :
    BaseBindingAdapter<ImageWidgetGroup, RecyclerItemImageDetailsBinding>() {
    override fun createBinding(
        inflater: LayoutInflater,
        parent: ViewGroup
    ): RecyclerItemImageDetailsBinding {
        return RecyclerItemImageDetailsBinding.inflate(inflater, parent, false)
    }

    override fun getItemClass(): Class<ImageWidgetGroup> {
        return ImageWidgetGroup::class.java
    }

    override fun bind(
        binding: RecyclerItemImageDetailsBinding,
        position: Int,
        data: ImageWidgetGroup
    ) {
        val image = data.image
        val widgets = data.widgets
        image.loadIntoImageView(binding.ivPreview)
        // The radius comes from the row's own layout height, so it scales with the height of the
        // item.
        binding.ivPreview.radius = image.getRadius(binding.root.layoutParams.height).toInt()
        binding.ivPreview.circle = image.isCircle.isOne()
        binding.ivPreview.degrees = image.rotation
        binding.ivPreview.alpha = image.alpha.toAlphaFloat()
        // tvUnused is shown only when the widgets list is empty, meaning no widget uses this
        // image.
        binding.tvUnused.isVisible = widgets.isEmpty()
        binding.root.setOnClickListener {
            // Rows whose image has an imageKey ignore taps entirely; only images with a null key
            // reach onClick.
            if (image.imageKey == null) {
                onClick(data)
            }
        }
    }
}
