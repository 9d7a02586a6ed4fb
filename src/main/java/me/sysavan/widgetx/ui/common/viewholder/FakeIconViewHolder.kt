package me.sysavan.widgetx.ui.common.viewholder

import androidx.recyclerview.widget.RecyclerView
import me.sysavan.widgetx.databinding.RecyclerItemFakeIconBinding

/**
 * Holds the binding of the icon preview row (image and title), so the adapter fills its views directly.
 */
class FakeIconViewHolder(val binding: RecyclerItemFakeIconBinding) : RecyclerView.ViewHolder(binding.root)
