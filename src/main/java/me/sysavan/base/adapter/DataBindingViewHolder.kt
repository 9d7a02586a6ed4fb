/*
 * ViewHolder that keeps the binding whose root view it wraps, so adapters can reach the bound
 * views.
 */
package me.sysavan.base.adapter

import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding

class DataBindingViewHolder<B : ViewBinding>(
    binding: B
) : RecyclerView.ViewHolder(binding.root) {

    val binding = binding

}
