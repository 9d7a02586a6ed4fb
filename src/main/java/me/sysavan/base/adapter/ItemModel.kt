/*
 * Single-method contract that gives each row model its integer view type.
 */
package me.sysavan.base.adapter

/**
 * A row model of LegacyRecyclerAdapter. The view type picks the ItemViewBinder registered for it.
 */
interface ItemModel {
    fun getViewType(): Int
}
