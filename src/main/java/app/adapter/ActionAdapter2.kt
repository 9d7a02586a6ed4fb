/*
 * Binds QuicklyItem values into action rows. Each row shows the item's name, decodes the icon
 * bytes into a bitmap when there are any, hides the content text, and passes taps on the whole row
 * to the onClick lambda given at construction.
 */
package app.adapter

import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.ViewGroup
import me.sysavan.base.adapter.BaseBindingAdapter
import app.model.QuicklyItem
import app.view.gone
import me.sysavan.widgetx.databinding.RecyclerItemActionBinding

class ActionAdapter2(
    val onClick: (QuicklyItem) -> Unit
) : BaseBindingAdapter<QuicklyItem, RecyclerItemActionBinding>() {
    override fun createBinding(inflater: LayoutInflater, parent: ViewGroup): RecyclerItemActionBinding {
        return RecyclerItemActionBinding.inflate(inflater, parent, false)
    }

    override fun bind(binding: RecyclerItemActionBinding, position: Int, item: QuicklyItem) {
        // decodeByteArray reads the whole array from offset 0 and returns null for bytes it cannot
        // decode.
        item.icon?.let {
            binding.ivIcon.setImageBitmap(BitmapFactory.decodeByteArray(it, 0, it.size))
        }
        binding.tvName.text = item.name
        binding.tvContent.gone()

        binding.root.setOnClickListener {
            onClick(item)
        }
    }

    override fun getItemClass(): Class<QuicklyItem> = QuicklyItem::class.java
}
