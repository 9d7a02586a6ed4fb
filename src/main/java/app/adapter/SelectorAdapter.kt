/*
 * Shows image URIs with a check marker on each row. Selection comes from the set of positions
 * passed at construction, and the adapter never modifies that set. The marker changes only when a
 * row is bound again after onSelected reports a marker tap. Tapping anywhere else on the row calls
 * onClick with the preview view.
 */
package app.adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.graphics.drawable.DrawableCompat
import me.sysavan.base.adapter.BaseBindingAdapter
import app.io.ImageLoader
import app.util.selectIfTrue
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.RecyclerItemSelectorImageBinding

class SelectorAdapter(
    val selected: Set<Int>,
    val onSelected: (String, Int) -> Unit,
    val onClick: (String, ImageView, Int) -> Unit
) : BaseBindingAdapter<String, RecyclerItemSelectorImageBinding>() {
    override fun getItemClass(): Class<String> = String::class.java

    override fun createBinding(inflater: LayoutInflater, parent: ViewGroup): RecyclerItemSelectorImageBinding {
        return RecyclerItemSelectorImageBinding.inflate(inflater, parent, false)
    }

    override fun bind(binding: RecyclerItemSelectorImageBinding, position: Int, item: String) {
        ImageLoader.loadUri(binding.ivPreview, item)

        val resources = binding.root.context.resources
        // Selection is keyed by position, not by URI. The row at position 2 shows as checked
        // whenever 2 is in selected, whatever string sits there now.
        val isChecked = selected.contains(position)
        val drawableCheck = resources.getDrawable(R.drawable.ic_baseline_check_circle_24)
        val drawableUncheck = resources.getDrawable(R.drawable.ic_baseline_radio_button_unchecked_24)
        // Only the unchecked circle is tinted white; the check drawable keeps its own colour.
        DrawableCompat.setTint(drawableUncheck, Color.WHITE)
        val drawable = selectIfTrue(isChecked, drawableCheck, drawableUncheck)
        binding.btnSelect.setImageDrawable(drawable)

        binding.root.setOnClickListener {
            onClick(item, binding.ivPreview, position)
        }

        binding.btnSelect.setOnClickListener {
            onSelected(item, position)
        }
    }
}
