/*
 * Lists long-picture image widgets in the shared image-widget row. After super.bind, it loads the
 * widget image's originPath as a file URI into the preview. It names the preview's transition
 * after the widget id and titles the row with the long-picture label plus that id. A row tap
 * reports model, position and preview view.
 */
package app.adapter

import android.widget.ImageView
import androidx.core.view.ViewCompat
import app.io.ImageLoader
import app.util.toFileUri
import app.widget4.ImageItemWrapper
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.RecyclerItemImageWidgetBinding

class LongPictureAdapter(val onClick: (ImageItemWrapper, Int, ImageView) -> Unit) :
    ImageWidgetAdapter2<ImageItemWrapper>() {
    override fun getItemClass(): Class<ImageItemWrapper> = ImageItemWrapper::class.java

    override fun bind(
        binding: RecyclerItemImageWidgetBinding,
        position: Int,
        model: ImageItemWrapper
    ) {
        super.bind(binding, position, model)
        val widget = model.imageWidgetEntity
        // When image is null, nothing is loaded here. The title and click handler are still set.
        widget.image?.let {
            ImageLoader.loadUri(binding.ivPreview, it.originPath.toFileUri())
        }
        // The transition name is the id as text, so 7 becomes "7".
        ViewCompat.setTransitionName(binding.ivPreview, widget.appWidgetId.toString())
        binding.tvTitle.text = "${binding.root.context.getString(R.string.long_picture_widget)} ${widget.appWidgetId}"
        binding.root.setOnClickListener { onClick(model, position, binding.ivPreview) }
    }
}
