/*
 * A row binder for the placeholder shown when a list has no items: it inflates the given layout
 * into a plain ViewHolder, binds nothing and reports no stable id.
 */
package me.sysavan.base.adapter

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView

class EmptyViewBinder(@param:LayoutRes private val layoutRes: Int) : ItemViewBinder<ItemModel, RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): RecyclerView.ViewHolder {
        return object : RecyclerView.ViewHolder(inflater.inflate(layoutRes, parent, false)) {}
    }

    override fun getItemId(): Long? {
        return null
    }

    override fun getViewType(): Int {
        // Equal to LegacyRecyclerAdapter.VIEW_TYPE_EMPTY, so even registerBinder stores this
        // binder in the empty-view slot.
        return Int.MAX_VALUE
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, model: ItemModel?) {

    }
}
