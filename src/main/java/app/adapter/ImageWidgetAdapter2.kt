/*
 * Base adapter for widget lists that adds multi-selection to the shared item layout. A long press
 * switches the inherited adapter into selection mode and refreshes every row; after that, taps on
 * the select area toggle that position. Each bind reads the mode and selected state to show the
 * overlay and checkbox, so subclasses that override bind call super first.
 */
package app.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import app.widget4.WidgetWrapper
import me.sysavan.widgetx.databinding.RecyclerItemImageWidgetBinding
import me.sysavan.base.adapter.BaseBindingAdapter

abstract class ImageWidgetAdapter2<T : WidgetWrapper<*>> :
    BaseBindingAdapter<T, RecyclerItemImageWidgetBinding>() {
    override fun createBinding(
        inflater: LayoutInflater,
        parent: ViewGroup,
    ): RecyclerItemImageWidgetBinding =
        RecyclerItemImageWidgetBinding.inflate(inflater, parent, false)

    /**
     * 长按进入可选状态
     */
    private fun onItemLongClick(view: View): Boolean {
        // Only the long press that turns selection mode on returns true; once the mode is active,
        // further long presses return false and are not consumed.
        if (!adapter.isSelectionMode) {
            adapter.setSelectionMode(true)
            // 需要更新列表
            adapter.notifyDataSetChanged()
            return true
        }
        return false
    }


    private fun onItemClick(position: Int, view: View) {
        adapter.toggleSelect(position)
    }

    fun bindCheckable(binding: RecyclerItemImageWidgetBinding, position: Int) {
        // The overlay and checkbox are set on every bind so recycled rows match the current mode
        // and selection.
        binding.selectLayer.isVisible = adapter.isSelectionMode
        binding.cbSelect.isChecked = adapter.isPositionSelected(position)
        // Listeners are reattached per bind so they capture the position currently shown.
        binding.selectArea.setOnClickListener {
            onItemClick(position, it)
        }
        binding.root.setOnLongClickListener {
            onItemLongClick(it)
        }
    }

    // 如果要继承时处理多一些的活要重载这个来进行
    override fun bind(
        binding: RecyclerItemImageWidgetBinding,
        position: Int,
        data: T,
    ) {
        bindCheckable(binding, position)
    }
}
