/*
 * A RecyclerView adapter that renders models through binders registered per view type. Each
 * model's getViewType picks the binder used to create and bind its row. When there are no models,
 * a single row from the binder under VIEW_TYPE_EMPTY is shown if one is registered; otherwise
 * nothing is shown. Selection is kept as a set of positions, governed by a selection mode and an
 * edit-mode flag.
 */
package me.sysavan.base.adapter

import android.util.SparseArray
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import java.util.ArrayList
import java.util.HashSet

open class LegacyRecyclerAdapter
@JvmOverloads constructor(models: List<ItemModel> = emptyList()) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    // Copies the constructor list, so later changes to the caller's list do not reach the adapter.
    private val models: ArrayList<ItemModel> = ArrayList(models)
    private val binders: SparseArray<ItemViewBinder<out ItemModel, out RecyclerView.ViewHolder>> = SparseArray()
    var selectionListener: ((List<ItemModel>) -> Unit)? = null
    var editModeListener: ((Boolean) -> Unit)? = null
    var editMode = false
        set(value) {
            // Edit mode cannot be turned on while selectionMode is MODE_NONE: the value stays
            // false and editModeListener is not called. Leaving edit mode clears the selection
            // without calling selectionListener.
            if (value && selectionMode == MODE_NONE) {
                field = false
            } else {
                field = value
                editModeListener?.invoke(value)
                if (!value) {
                    selectedPositions.clear()
                }
            }
        }
    var selectionMode = MODE_NONE
    // Holds indices rather than models. setModels and appendModels leave it untouched, so after a
    // data change it refers to whatever model sits at those indices.
    private val selectedPositions = HashSet<Int>()

    fun appendModels(models: List<ItemModel>) {
        val startPosition = this.models.size
        this.models.addAll(models)
        // Only the appended range is announced: with 3 models, appending 2 reports an insertion at
        // positions 3 to 4.
        notifyItemRangeInserted(startPosition, models.size)
    }

    override fun getItemCount(): Int {
        // With no models this is 1 if an empty binder is registered and 0 if not; otherwise it is
        // the model count.
        return if (isModelsEmpty()) if (binders.indexOfKey(VIEW_TYPE_EMPTY) < 0) 0 else 1 else models.size
    }

    override fun getItemId(position: Int): Long {
        val viewType = getItemViewType(position)
        // Asks the binder for the position's view type for an id and falls back to the
        // RecyclerView default when it returns null.
        return binders[viewType]?.getItemId() ?: super.getItemId(position)
    }

    override fun getItemViewType(position: Int): Int {
        return if (isModelsEmpty()) VIEW_TYPE_EMPTY else models[position].getViewType()
    }

    val selectedItems: List<ItemModel>
        get() = models.filterIndexed { index, _ -> getSelectedPositions().contains(index) }

    fun getSelectedPositions(): HashSet<Int> {
        // Returns the live set, so changing it changes the selection directly.
        return selectedPositions
    }

    fun registerBinder(binder: ItemViewBinder<out ItemModel, out RecyclerView.ViewHolder>) {
        binder.attachAdapter(this)
        binders.put(binder.getViewType(), binder)
    }

    fun registerBinders(binders: List<ItemViewBinder<out ItemModel, out RecyclerView.ViewHolder>>) {
        for (binder in binders) {
            binder.attachAdapter(this)
            this.binders.put(binder.getViewType(), binder)
        }
    }

    fun registerEmptyViewBinder(emptyViewBinder: ItemViewBinder<out ItemModel, out RecyclerView.ViewHolder>) {
        emptyViewBinder.attachAdapter(this)
        binders.put(VIEW_TYPE_EMPTY, emptyViewBinder)
    }

    fun isModelsEmpty(): Boolean {
        return models.isEmpty()
    }

    fun isSelected(position: Int): Boolean {
        return selectedPositions.contains(position)
    }

    fun toggleSelection(position: Int) {
        if (selectionMode == MODE_NONE) {
            return
        }
        if (selectedPositions.contains(position)) {
            selectedPositions.remove(position)
        } else {
            // In single mode, with 2 selected, toggling 5 leaves only 5 selected, and toggling 5
            // again leaves nothing. In multiple mode, selections accumulate.
            if (selectionMode == MODE_SINGLE) {
                selectedPositions.clear()
            }
            selectedPositions.add(position)
        }
        selectionListener?.invoke(selectedItems)
        // The whole list is redrawn so every row can show its current selection state.
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (isModelsEmpty()) {
            //onBind方法负责加载数据，如果数据为空 onBind参数中的model也就是ItemModel为null
            binders[VIEW_TYPE_EMPTY]?.bindViewHolder(holder, position, null)
            return
        }
        val model = models[position]
        val viewType = getItemViewType(position)
        val binder = binders[viewType]
        binder?.bindViewHolder(holder, position, model)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val binder = binders[viewType]
        val inflater = LayoutInflater.from(parent.context)
        // A binder must be registered for every view type the models report before rows are
        // created.
        return binder.onCreateViewHolder(inflater, parent)
    }

    fun setModels(models: List<ItemModel>) {
        this.models.clear()
        this.models.addAll(models)
        notifyDataSetChanged()
    }

    companion object {
        /**
         * Equal to EmptyViewBinder's view type, so a real model type must not use this value.
         */
        const val VIEW_TYPE_EMPTY = Int.MAX_VALUE
        const val MODE_NONE = 0
        const val MODE_SINGLE = 1
        const val MODE_MULTIPLE = 2
    }
}
