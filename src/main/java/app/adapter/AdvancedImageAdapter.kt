/*
 * Lists MultiBlockWidgetWrapper items in the image-widget row shared with the other
 * ImageWidgetAdapter2 subclasses. super.bind runs first, then this class fills the preview,
 * transition name and title. Row taps pass on the model, its position and the preview view, which
 * a caller can use for a shared-element transition.
 */
package app.adapter

import android.widget.ImageView
import androidx.core.view.ViewCompat
import app.io.ImageLoader
import app.util.toFileUri
import app.widget4.MultiBlockWidgetWrapper
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.RecyclerItemImageWidgetBinding

class AdvancedImageAdapter(val onClick: (MultiBlockWidgetWrapper, Int, ImageView) -> Unit) :
    ImageWidgetAdapter2<MultiBlockWidgetWrapper>() {
    override fun getItemClass(): Class<MultiBlockWidgetWrapper> = MultiBlockWidgetWrapper::class.java

    override fun bind(
        binding: RecyclerItemImageWidgetBinding,
        position: Int,
        model: MultiBlockWidgetWrapper
    ) {
        super.bind(binding, position, model)
        val widget = model.multiBlockWidget
        // The image's originPath is turned into a file URI before loading. When image is null,
        // this bind loads nothing into the preview.
        widget.image?.let { ImageLoader.loadUri(binding.ivPreview, it.originPath.toFileUri()) }
        // The transition name is the widget id as text, so id 42 gives "42". Each widget's preview
        // therefore gets its own name.
        ViewCompat.setTransitionName(binding.ivPreview, widget.appWidgetId.toString())
        // The title is the localized widget label, a space, then the id, such as "<label> 42".
        binding.tvTitle.text =
            "${binding.root.context.getString(R.string.advanced_image_widget)} ${widget.appWidgetId}"
        binding.root.setOnClickListener { onClick(model, position, binding.ivPreview) }
    }
}
