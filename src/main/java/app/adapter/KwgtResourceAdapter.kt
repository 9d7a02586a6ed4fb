/*
 * Lists KwgtResource entries by path, each with a preview and a checkbox, and a row tap toggles
 * that entry's selection through adapter. Entries of type 0 are previewed by loading the file at
 * path as an image, and every other type shows a fixed font icon.
 */
package app.adapter

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.io.ImageLoader
import app.model.KwgtResource
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.RecyclerItemKwgtResourceBinding
import me.sysavan.base.adapter.BaseBindingAdapter

class KwgtResourceAdapter : BaseBindingAdapter<KwgtResource, RecyclerItemKwgtResourceBinding>() {
    override fun createBinding(inflater: LayoutInflater,
                                      parent: ViewGroup): RecyclerItemKwgtResourceBinding {
        return RecyclerItemKwgtResourceBinding.inflate(inflater, parent, false)
    }

    override fun getItemClass(): Class<KwgtResource> {
        return KwgtResource::class.java
    }

    override fun bind(binding: RecyclerItemKwgtResourceBinding,
                                 position: Int,
                                 data: KwgtResource) {
        binding.tvPath.text = data.path
        if (data.type != 0) {
            binding.ivPreview.setImageResource(R.drawable.ic_baseline_font_download_24)
        } else {
            ImageLoader.loadUri(binding.ivPreview, Uri.parse("file://${data.path}"))
        }
        // The checked state is read from the adapter on every bind, so recycled rows show the
        // current selection.
        binding.cbSelected.isChecked = adapter.isSelected(data)
        binding.root.setOnClickListener { notifyItemClick(data, it) }
    }

    private fun notifyItemClick(data: KwgtResource, view: View) {
        // Only the selection held in adapter changes here, and the checkbox shows it when the row
        // is next bound.
        adapter.toggleSelect(data)
    }
}
