/*
 * Wraps a RecyclerAdapter so it can back a ViewPager2, forwarding binding, item count, ids and
 * view types to it. The only change is in onCreateViewHolder, which forces each page to fill the
 * pager. submitModels replaces the wrapped adapter's models and refreshes this adapter, because
 * the pager listens to this adapter.
 */
package me.sysavan.widgetx.ui.common.adapters

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import me.sysavan.base.adapter.DataBindingViewHolder
import me.sysavan.base.adapter.RecyclerAdapter

/**
 * 为 Recycler Adapter 添加额外的接口，使其适用于 ViewPager2
 */
class ViewPager2AdapterDecorator(private val wrapper: RecyclerAdapter) :
    RecyclerView.Adapter<DataBindingViewHolder<*>>() {

    override fun onBindViewHolder(holder: DataBindingViewHolder<*>, position: Int) {
        wrapper.onBindViewHolder(holder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DataBindingViewHolder<*> {
        val holder = wrapper.onCreateViewHolder(parent, viewType)
        // ViewPager2 throws unless pages are MATCH_PARENT in both width and height, so the
        // inflated layout params are edited in place before returning.
        val layoutParams = holder.itemView.layoutParams
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        return holder
    }

    override fun getItemCount(): Int = wrapper.itemCount

    override fun getItemId(position: Int): Long = wrapper.getItemId(position)

    override fun getItemViewType(position: Int): Int = wrapper.getItemViewType(position)

    fun submitModels(models: List<Any>) {
        wrapper.models = models
        // The pager observes this adapter, so the refresh is sent here after the models are
        // swapped.
        notifyDataSetChanged()
    }
}
