/*
 * Holds a two-line list item binding so adapters can reach its child views.
 */
package me.sysavan.widgetx.ui.common.viewholder

import androidx.recyclerview.widget.RecyclerView
import me.sysavan.base.databinding.RecyclerItemTwoLineBinding

class PackageInfoViewHolder(internal val binding: RecyclerItemTwoLineBinding) : RecyclerView.ViewHolder(binding.root)
