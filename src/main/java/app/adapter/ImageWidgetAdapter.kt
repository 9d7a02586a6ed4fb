/*
 * Shows each ElementWidgetWrapper as a preview row. After the parent class binds the row, the
 * picture elements and background images are loaded and two bitmaps are rendered off the main
 * thread, then placed into the preview and background image views. The preview's transition name
 * carries the widget id and serves as the check that the row still shows the same widget when the
 * result arrives. The title marks templates, a row tap goes to onClick, and the export button
 * appears only when onShare is given.
 */
package app.adapter

import android.annotation.SuppressLint
import android.graphics.Color
import android.widget.ImageView
import androidx.core.view.ViewCompat
import async.SimpleAsync
import image.bindImage as bindBackgroundImage
import image.bindImage
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.RecyclerItemImageWidgetBinding
import me.sysavan.widgetx.widget.element.ElementWidget
import app.entity.PictureElement
import app.util.showToastText
import app.util.isOne
import app.view.gone
import app.view.visible
import app.net.resolveErrorMessage
import app.widget4.ElementWidgetWrapper

/**
 * 以预览样式展示元素小组件
 */
class ImageWidgetAdapter(// 分享按钮，参数包括：点击的Model、位置、预览的ImageView
    val onShare: ((ElementWidgetWrapper, Int, ImageView) -> Unit)?, val onClick: (model: ElementWidgetWrapper, position: Int, view: ImageView) -> Unit) :
    ImageWidgetAdapter2<ElementWidgetWrapper>() {
    override fun getItemClass(): Class<ElementWidgetWrapper> {
        return ElementWidgetWrapper::class.java
    }

    @SuppressLint("SetTextI18n")
    override fun bind(binding: RecyclerItemImageWidgetBinding,
                          position: Int,
                          model: ElementWidgetWrapper) {
        super.bind(binding, position, model)
        // 获取Element对象
        val entity = model.elementWidgetEntity
        // Images are bound into the elements before createBitmap and createBackgroundBitmap run,
        // so both bitmaps render with their pictures loaded. The pair holds the foreground bitmap
        // first and the background bitmap second.
        SimpleAsync(binding.root.context, backgroundWork = {
            // 读取图片元素
            for (ele in entity.getElements()) {
                if (ele is PictureElement) {
                    ele.bindImage(binding.root.context, true)
                }
            }
            // 读取背景图片
            for (ele in entity.elementBackgrounds) {
                ele.bindBackgroundImage(binding.root.context)
            }
            return@SimpleAsync Pair(
                ElementWidget.createBitmap(binding.root.context, entity),
                ElementWidget.createBackgroundBitmap(binding.root.context, entity)
            )
        })
            .postResultSafely { bitmapPair ->
                // The row may have been rebound to another widget while this job ran; its result is
                // then dropped.
                if (ViewCompat.getTransitionName(binding.ivPreview) != entity.appWidgetId.toString()) return@postResultSafely
                // With no background bitmap, the preview gets a solid fill: background value 3
                // gives black and any other value gives white. With a background bitmap, the fill
                // is cleared.
                if (bitmapPair.second == null) {
                    when (entity.background) {
                        3 -> {
                            binding.ivPreview.setBackgroundColor(Color.BLACK)
                        }
                        else -> {
                            binding.ivPreview.setBackgroundColor(Color.WHITE)
                        }
                    }
                } else {
                    binding.ivPreview.background = null
                }
                binding.ivPreview.setImageBitmap(bitmapPair.first)
                binding.ivBackground.setImageBitmap(bitmapPair.second)
            }
            .setErrorHandler {
                binding.root.context.showToastText(it.message.resolveErrorMessage(binding.root.context))
            }
        // Set during this bind, before the result is posted back, so the check in postResultSafely
        // compares against the id of the widget this bind was for.
        ViewCompat.setTransitionName(binding.ivPreview, entity.appWidgetId.toString())
        // 如果是模板，插入模板标志
        val temp = if (entity.temp.isOne()) binding.root.context.getString(R.string.template) else ""
        // For a non-template widget with id 7, the text is the element_widget string, then a
        // space, then 7. A template adds the template string before the space.
        binding.tvTitle.text = ("${binding.root.context.getString(R.string.element_widget)}$temp ${entity.appWidgetId}")
        binding.root.setOnClickListener {
            onClick(model, position, binding.ivPreview)
        }
        if (onShare != null) {
            binding.ibExport.visible()
            binding.ibExport.setOnClickListener { onShare.invoke(model, position, binding.ivPreview) }
        } else {
            binding.ibExport.gone()
        }
    }
}
