/*
 * Lists ElementView.ElementManager entries as selectable rows, each with a checkbox, an icon, a
 * title and a drag handle. Selection state is held by the base adapter's adapter object. Both the
 * checkbox and a row click toggle it, and bind reads it back to set the checkbox. Pressing the
 * drag handle passes the row view to TouchCallback.
 */
package app.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import me.sysavan.base.adapter.BaseBindingAdapter
import me.sysavan.widgetx.databinding.RecyclerItemElementListItemBinding
import me.sysavan.widgetx.view.ElementView

class ElementAdapter(
    val callback: TouchCallback
) : BaseBindingAdapter<ElementView.ElementManager, RecyclerItemElementListItemBinding>() {

    override fun getItemClass(): Class<ElementView.ElementManager> = ElementView.ElementManager::class.java

    interface TouchCallback {
        fun onItemPressed(view: View)
    }

    override fun createBinding(inflater: LayoutInflater, parent: ViewGroup): RecyclerItemElementListItemBinding {
        return RecyclerItemElementListItemBinding.inflate(inflater, parent, false)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun bind(binding: RecyclerItemElementListItemBinding, position: Int, item: ElementView.ElementManager) {
        // The old listener is detached first so that setting isChecked on a recycled row does not
        // fire toggleSelect for the item it was bound to before.
        binding.cbSelect.setOnCheckedChangeListener(null)

        binding.cbSelect.isChecked = adapter.isSelected(item)
        binding.ivIcon.setImageDrawable(item.getIcon(context))
        binding.tvTitle.text = item.getElementData().title
        binding.cbSelect.setOnCheckedChangeListener { _, _ ->
            adapter.toggleSelect(item)
        }


        binding.root.setOnClickListener {
            adapter.toggleSelect(item)
        }
        // Pressing the drag handle hands the whole row to the callback
        binding.ivDrag.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                callback.onItemPressed(binding.root)
            }
            // Returning true consumes every touch on the handle, so those touches never reach the
            // row's click listener and do not toggle selection.
            true
        }
    }
}
