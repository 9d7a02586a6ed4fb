package me.sysavan.widgetx.ui.common.viewholder

import androidx.recyclerview.widget.RecyclerView
import me.sysavan.widgetx.databinding.LayoutProgressPanelBinding

/**
 * Holds the binding of a slider row, so the adapter fills its views directly. The root
 * layoutPanel hosts the ProgressPanel.
 */
class TitleProgressViewHolder(val binding: LayoutProgressPanelBinding) : RecyclerView.ViewHolder(binding.root)
