package me.sysavan.widgetx.ui.common.viewholder

import androidx.recyclerview.widget.RecyclerView
import me.sysavan.widgetx.databinding.RecyclerItemFakeIconTextColorBinding

/**
 * Holds the binding of the text colour row, so the adapter fills its views directly.
 */
class FakeIconTextColorViewHolder(val binding: RecyclerItemFakeIconTextColorBinding) : RecyclerView.ViewHolder(binding.root)
