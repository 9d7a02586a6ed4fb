/*
 * Lists NamedFile entries that have a cached bitmap and a title. Taps on the image, the select
 * button or the title report the position and filename through onSelectClick. A reset button
 * appears only when PredefinedImageCache reports an image for that filename, and it calls
 * onResetClick.
 */
package app.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import me.sysavan.base.adapter.BaseBindingAdapter
import app.util.PredefinedImageCache
import app.view.gone
import app.view.visible
import app.widget4.NamedFile
import me.sysavan.widgetx.databinding.RecyclerItemPredefinedImageBinding

class PredefinedImageDelegate(
    val onResetClick: (Int, String) -> Unit,
    val onSelectClick: (Int, String) -> Unit
) :
    BaseBindingAdapter<NamedFile, RecyclerItemPredefinedImageBinding>() {
    override fun bind(
        binding: RecyclerItemPredefinedImageBinding,
        position: Int,
        data: NamedFile
    ) {
        val context = binding.root.context
        // The bitmap is read from PredefinedImageCache by filename on each bind.
        binding.iv.setImageBitmap(PredefinedImageCache.loadCachedBitmap(context, data.filename))
        binding.tvTitle.text = data.title
        // One listener is shared by the image, the select button and the title, so all three
        // behave the same. It captures position and filename as they were at bind time.
        val selectClickListener = View.OnClickListener {
            onSelectClick(position, data.filename)
        }
        binding.iv.setOnClickListener(selectClickListener)
        binding.btnSelect.setOnClickListener(selectClickListener)
        binding.tvTitle.setOnClickListener(selectClickListener)
        // The reset button is shown and wired only when the cache holds an image for this
        // filename; otherwise it is hidden.
        if (PredefinedImageCache.hasImage(context, data.filename)) {
            binding.mbReset.visible()
            binding.mbReset.setOnClickListener {
                onResetClick(position, data.filename)
            }
        } else {
            binding.mbReset.gone()
        }
    }

    override fun createBinding(
        inflater: LayoutInflater,
        parent: ViewGroup
    ): RecyclerItemPredefinedImageBinding {
        return RecyclerItemPredefinedImageBinding.inflate(inflater, parent, false)
    }

    override fun getItemClass(): Class<NamedFile> {
        return NamedFile::class.java
    }
}
