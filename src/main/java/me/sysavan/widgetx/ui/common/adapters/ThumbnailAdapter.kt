/*
 * Shows image thumbnails followed by one extra add cell, and tracks which thumbnail is selected.
 * Tapping a thumbnail selects it and rebinds every cell so only the selected one is fully opaque.
 * Every tap, on a thumbnail or on the add cell, is reported to clickCallback with the position and
 * whether it was the add cell.
 */
package me.sysavan.widgetx.ui.common.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.io.dpToPx
import app.io.ImageLoader.loadUriWithPlaceholder
import me.sysavan.widgetx.R
import app.model.ImageProperty

/**
 * 缩略图适配器，最后一项为添加按钮
 */
class ThumbnailAdapter(var images: List<ImageProperty>, val clickCallback: (Int, Boolean) -> Unit) : RecyclerView.Adapter<ThumbnailAdapter.ViewHolder>() {

    /**
     * -1 means no thumbnail is selected.
     */
    var selectedPosition = -1

    /**
     * Valid only after a selection; while selectedPosition is -1 the list lookup throws.
     */
    val selectedImage: ImageProperty get() = images[selectedPosition]

    /**
     * One more than images because the last position is the add cell; with no images there is only
     * the add cell at position 0.
     */
    override fun getItemCount(): Int = images.size + 1

    fun selectPosition(position: Int) {
        selectedPosition = position
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (position == images.size) {
            holder.imageView.setImageResource(R.drawable.bg_gray_add)
        } else {
            loadUriWithPlaceholder(
                holder.imageView,
                images[position].uri,
                holder.imageView.dpToPx(40),
                @Suppress("DEPRECATION") holder.itemView.resources.getDrawable(R.drawable.thumbnail_placeholder)
            )
            // The selected thumbnail is opaque and the others are dimmed to 0.3.
            holder.itemView.alpha = if (selectedPosition == position) 1f else 0.3f
        }
        // Position is captured at bind time; with three images, tapping position 3 skips selection
        // and reports (3, true).
        holder.itemView.setOnClickListener {
            if (position < images.size) {
                selectPosition(position)
            }
            clickCallback.invoke(position, position == images.size)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.recycler_item_thumbnail, parent, false)
        return ViewHolder(itemView)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imageView: ImageView = view.findViewById(R.id.iv)!!
    }
}
