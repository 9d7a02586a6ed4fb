/*
 * Shows WidgetImage items in a grid with a selection mode that the shared adapter holds. A tap
 * opens the image through onClick. A long press starts selection, and bindSelection shows and
 * updates each row's checkbox from the adapter's selection state.
 */
package app.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.view.ViewCompat
import me.sysavan.base.adapter.BaseBindingAdapter
import app.entity.WidgetImage
import app.util.selectIfTrue
import image.loadOriginIntoImageView
import me.sysavan.widgetx.databinding.RecyclerItemGridImageBinding

class GridImageDelegate(
    val onLongClick: () -> Unit,
    val onClick: (WidgetImage, ImageView, Int) -> Unit
) : BaseBindingAdapter<WidgetImage, RecyclerItemGridImageBinding>() {
    override fun createBinding(
        inflater: LayoutInflater,
        parent: ViewGroup
    ): RecyclerItemGridImageBinding {
        return RecyclerItemGridImageBinding.inflate(inflater, parent, false)
    }

    override fun getItemClass(): Class<WidgetImage> {
        return WidgetImage::class.java
    }

    override fun bind(
        binding: RecyclerItemGridImageBinding,
        position: Int,
        data: WidgetImage
    ) {
        // The image's md5 serves as the transition name, so the ImageView passed to onClick can be
        // matched in a shared-element transition.
        ViewCompat.setTransitionName(binding.ivPreview, data.md5)
        data.loadOriginIntoImageView(binding.ivPreview)
        binding.root.setOnClickListener {
            onClick(data, binding.ivPreview, position)
        }
        // A long press selects this item, turns selection mode on and redraws every row so all of
        // them show their checkbox. Returning true consumes the event so a normal click does not
        // follow.
        binding.root.setOnLongClickListener {
            adapter.toggleSelect(data)
            adapter.setSelectionMode(true)
            adapter.notifyDataSetChanged()
            onLongClick()
            true
        }
        bindSelection(binding, data)
    }

    /**
     * layoutSelect is visible only in selection mode. The checkbox mirrors adapter.isSelected, and
     * tapping viewSelect toggles the item in the adapter.
     */
    fun bindSelection(binding: RecyclerItemGridImageBinding, data: WidgetImage) {
        binding.layoutSelect.visibility = adapter.isSelectionMode.selectIfTrue(View.VISIBLE, View.GONE)
        binding.cbSelect.isChecked = adapter.isSelected(data)
        binding.viewSelect.setOnClickListener {
            adapter.toggleSelect(data)
        }
    }
}
