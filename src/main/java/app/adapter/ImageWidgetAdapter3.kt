/*
 * Shows image widgets held in ImageWidgetWrapper. After the parent ImageWidgetAdapter2 binding
 * runs, each row loads the widget's stored image from a file URI. It labels the row with the
 * image_widget string followed by the appWidgetId. Taps are forwarded with the item, its position
 * and the preview view.
 */
package app.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.view.ViewCompat
import app.io.ImageLoader
import app.util.toFileUri
import app.widget4.ImageWidgetWrapper
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.RecyclerItemImageWidgetBinding

class ImageWidgetAdapter3(
    val onClick: (ImageWidgetWrapper, Int, ImageView) -> Unit
) : ImageWidgetAdapter2<ImageWidgetWrapper>() {
    override fun getItemClass(): Class<ImageWidgetWrapper> = ImageWidgetWrapper::class.java

    override fun createBinding(inflater: LayoutInflater, parent: ViewGroup): RecyclerItemImageWidgetBinding {
        return RecyclerItemImageWidgetBinding.inflate(inflater, parent, false)
    }

    override fun bind(binding: RecyclerItemImageWidgetBinding, position: Int, item: ImageWidgetWrapper) {
        super.bind(binding, position, item)
        val imageWidget = item.imageWidgetEntity
        imageWidget.image?.let {
            ImageLoader.loadUri(
                binding.ivPreview,
                it.path.toFileUri()
            )
        }
        // The appWidgetId string becomes the preview's transition name, so a shared-element
        // transition started from onClick can match this ImageView. For example, widget 7 gets the
        // name "7".
        ViewCompat.setTransitionName(binding.ivPreview, imageWidget.appWidgetId.toString())
        binding.tvName.text = binding.root.context.getString(R.string.image_widget) + " " + imageWidget.appWidgetId

        binding.root.setOnClickListener {
            onClick(item, position, binding.ivPreview)
        }
    }
}
