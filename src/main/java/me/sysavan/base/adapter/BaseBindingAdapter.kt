/*
 * Base for a row binder used by RecyclerAdapter. The adapter calls setAdapter when registering it,
 * createViewHolder to inflate a row through createBinding, and bind to fill a row with its item.
 * The untyped bind casts the holder's binding to B and forwards to the subclass's typed bind, so
 * subclasses only deal with their own binding class.
 */
package me.sysavan.base.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding

/**
 * Binds one model class to one row layout for RecyclerAdapter. The adapter keys it by
 * getItemClass(), so each binder handles exactly that runtime class.
 */
abstract class BaseBindingAdapter<T, B : ViewBinding> {

    private var recyclerAdapter: RecyclerAdapter? = null

    /**
     * The RecyclerAdapter this binder is registered with. Reading it before registration throws.
     */
    protected val adapter: RecyclerAdapter
        get() = recyclerAdapter!!

    /**
     * Context of the list the rows are created in; set when the first view holder is created.
     */
    protected lateinit var context: Context

    fun setAdapter(adapter: RecyclerAdapter) {
        recyclerAdapter = adapter
    }

    abstract fun getItemClass(): Class<T>

    /**
     * A null id makes RecyclerAdapter fall back to its default item id.
     */
    open fun getStableId(): Long? = null

    /**
     * Only items of selectable binders are picked up by RecyclerAdapter.selectAll().
     */
    open fun isSelectable(): Boolean = true

    abstract fun createBinding(inflater: LayoutInflater, parent: ViewGroup): B

    abstract fun bind(binding: B, position: Int, data: T)

    fun createViewHolder(inflater: LayoutInflater, parent: ViewGroup): DataBindingViewHolder<B> {
        // Overwritten each time a holder is created; reading context before the first holder
        // exists throws UninitializedPropertyAccessException.
        context = parent.context
        return DataBindingViewHolder(createBinding(inflater, parent))
    }

    /**
     * The holder must come from this binder's createViewHolder, so its binding is a B.
     */
    @Suppress("UNCHECKED_CAST")
    fun bind(holder: DataBindingViewHolder<*>, position: Int, item: T) {
        // The cast is unchecked because B is erased, so a mismatched holder only fails with
        // ClassCastException where the subclass uses the binding.
        bind(holder.binding as B, position, item)
    }
}
