/*
 * Shows WidgetImage items as cards whose preview is filled by loadOriginIntoImageView and tagged
 * with the image's md5 as transition name. A tap reaches clickListener, together with the preview
 * view and position, only for images whose imageKey is null.
 */
package app.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.view.ViewCompat
import app.entity.WidgetImage
import image.loadOriginIntoImageView
import me.sysavan.widgetx.databinding.RecyclerItemImageCardBinding
import me.sysavan.base.adapter.BaseBindingAdapter

class ImageCardAdapter(
    val clickListener: (WidgetImage, ImageView, Int) -> Unit,
) : BaseBindingAdapter<WidgetImage, RecyclerItemImageCardBinding>() {
    override fun getItemClass(): Class<WidgetImage> = WidgetImage::class.java
    override fun createBinding(
        inflater: LayoutInflater,
        parent: ViewGroup,
    ): RecyclerItemImageCardBinding =
        RecyclerItemImageCardBinding.inflate(inflater, parent, false)

    private fun onCardClick(
        widgetImage: WidgetImage,
        binding: RecyclerItemImageCardBinding,
        position: Int,
        view: View,
    ) {
        // Cards with a non-null imageKey ignore taps entirely.
        if (widgetImage.imageKey == null) {
            clickListener(widgetImage, binding.ivPreview, position)
        }
    }


    override fun bind(
        binding: RecyclerItemImageCardBinding,
        position: Int,
        data: WidgetImage,
    ) {
        // The md5 serves as the shared-element name, so two cards with the same md5 would carry
        // the same transition name.
        ViewCompat.setTransitionName(binding.ivPreview, data.md5)
        data.loadOriginIntoImageView(binding.ivPreview)
        binding.root.setOnClickListener {
            onCardClick(data, binding, position, it)
        }
    }
}
