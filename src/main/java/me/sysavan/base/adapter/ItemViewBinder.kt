/*
 * Same registration pattern as BaseBindingAdapter, but for ItemModel rows keyed by view type.
 * attachAdapter stores the adapter and onCreateViewHolder builds the holder. bindViewHolder casts
 * the untyped holder and model before calling onBindViewHolder.
 */
package me.sysavan.base.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * Creates and binds the rows of one view type for LegacyRecyclerAdapter.
 */
abstract class ItemViewBinder<M : ItemModel, VH : RecyclerView.ViewHolder> {

    /**
     * The adapter this binder is registered with, or null before registration.
     */
    protected var adapter: LegacyRecyclerAdapter? = null

    fun attachAdapter(adapter: LegacyRecyclerAdapter) {
        this.adapter = adapter
    }

    abstract fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): VH

    /**
     * A null id makes the adapter fall back to its default item id.
     */
    open fun getItemId(): Long? = null

    abstract fun getViewType(): Int

    abstract fun onBindViewHolder(holder: VH, position: Int, model: M?)

    /**
     * The holder must come from this binder's onCreateViewHolder and the model must be an M.
     */
    @Suppress("UNCHECKED_CAST")
    fun bindViewHolder(holder: RecyclerView.ViewHolder, position: Int, model: ItemModel?) {
        // Both casts are unchecked because of erasure: a wrong holder or model only throws
        // ClassCastException inside onBindViewHolder, and a null model passes through as null.
        onBindViewHolder(holder as VH, position, model as M?)
    }
}
