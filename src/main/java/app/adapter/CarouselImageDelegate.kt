/*
 * Shows one carousel widget in the image list. It reuses the parent image adapter's bind, then
 * loads the first image of the widget entity, names the row after the widget id and sends taps to
 * the caller with the preview view.
 */
package app.adapter

import android.widget.ImageView
import androidx.core.view.ViewCompat
import app.io.ImageLoader
import app.util.toFileUri
import app.widget4.CarouselWidgetWrapper
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.RecyclerItemImageWidgetBinding

class CarouselImageDelegate(val onClick: (CarouselWidgetWrapper, Int, ImageView) -> Unit) :
    ImageWidgetAdapter2<CarouselWidgetWrapper>() {
    override fun getItemClass(): Class<CarouselWidgetWrapper> = CarouselWidgetWrapper::class.java

    override fun bind(
        binding: RecyclerItemImageWidgetBinding,
        position: Int,
        data: CarouselWidgetWrapper
    ) {
        super.bind(binding, position, data)
        val entity = data.entity
        // Only the first image is loaded; when images is null or empty, no load call is made for
        // ivPreview.
        entity.images?.firstOrNull()?.let {
            ImageLoader.loadUriWithTransforms(
                binding.ivPreview,
                it.originPath.toFileUri()
            )
        }

        // Setting the widget id as the transition name lets the caller match ivPreview, which
        // onClick receives, in a shared-element transition.
        ViewCompat.setTransitionName(binding.ivPreview, entity.appWidgetId.toString())
        binding.tvTitle.text =
            binding.root.context.getString(R.string.carousel_widget) + " " + entity.appWidgetId
        binding.root.setOnClickListener {
            onClick(data, position, binding.ivPreview)
        }
    }

}
