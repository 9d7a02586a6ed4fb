/*
 * Adapts GIF widget wrappers on top of ImageWidgetAdapter2, whose bind sets up the selection
 * overlay and long press before this class adds the preview image, a title with the widget id and
 * a card click. The click hands over the preview ImageView, whose transition name is the widget
 * id, so the caller can use it as a shared element.
 */
package app.adapter

import android.annotation.SuppressLint
import android.view.View
import android.widget.ImageView
import androidx.core.view.ViewCompat
import app.io.ImageLoader
import app.util.toFileUri
import app.widget4.GifWidgetWrapper
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.RecyclerItemImageWidgetBinding

class GifWidgetAdapter(
    val onClick: (GifWidgetWrapper, Int, ImageView) -> Unit,
) : ImageWidgetAdapter2<GifWidgetWrapper>() {

    private fun onCardClick(
        gifWidgetWrapper: GifWidgetWrapper,
        position: Int,
        binding: RecyclerItemImageWidgetBinding,
        view: View,
    ) {
        onClick(gifWidgetWrapper, position, binding.ivPreview)
    }

    @SuppressLint("SetTextI18n")
    override fun bind(
        binding: RecyclerItemImageWidgetBinding,
        position: Int,
        data: GifWidgetWrapper,
    ) {
        // The base bind runs first so the selection layer and long-click listener are in place
        // before the root click listener is set here.
        super.bind(binding, position, data)
        // 基类处理完后，继续处理子类相关数据

        // 设置数据
        val gif = data.gifWidgetEntity
        // When the entity has no image, no load call is made for the preview.
        gif.image?.let {
            ImageLoader.loadPath(binding.ivPreview, it.originPath.toFileUri())
        }
        // Example: widget id 42 gives transition name "42", which differs between widgets.
        ViewCompat.setTransitionName(binding.ivPreview, gif.appWidgetId.toString())
        binding.tvTitle.text = "${binding.root.context.getString(R.string.gif_widget)} ${gif.appWidgetId}"
        binding.root.setOnClickListener {
            onCardClick(data, position, binding, it)
        }
    }

    override fun getItemClass(): Class<GifWidgetWrapper> = GifWidgetWrapper::class.java
}
