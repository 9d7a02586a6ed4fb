/*
 * RecyclerView holder that keeps a data binding and shows its root view.
 */
package me.sysavan.widgetx.ui.common.viewholder

import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView

class ViewHolder<B : ViewDataBinding>(val binding: B) : RecyclerView.ViewHolder(binding.root)
