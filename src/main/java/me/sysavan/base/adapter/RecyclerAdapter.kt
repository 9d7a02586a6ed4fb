/*
 * Adapts a list of arbitrary models for a RecyclerView and sends each model to the binder
 * registered for its runtime class, using that binder's index in a class-keyed map as the view
 * type. When the list is empty, an optional empty binder fills one extra row. It also keeps
 * selection state: a select mode (none, single, multiple), a selection-mode flag and a live set of
 * selected models. Selection changes call selectionChangedListener and then refresh every row.
 * Binders must be registered before models reach getItemViewType, or it throws.
 */
package me.sysavan.base.adapter

import android.util.ArrayMap
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import java.util.Collections

/**
 * 仅支持Data Binding
 */
open class RecyclerAdapter(models: List<Any> = emptyList()) :
    RecyclerView.Adapter<DataBindingViewHolder<*>>() {
    companion object {
        /**
         * Integer.MAX_VALUE cannot clash with a binder's view type, which ranges from 0 to the
         * binder count minus one.
         */
        const val VIEW_TYPE_EMPTY = Integer.MAX_VALUE
        const val SELECT_NONE = 0
        const val SELECT_SINGLE = 1
        const val SELECT_MULTIPLE = 2
    }

    /**
     * getItemViewType uses indexOfKey on this map and onCreateViewHolder uses keyAt, so the two
     * calls must see the same map contents to turn a view type back into the same class.
     */
    private val binders = ArrayMap<Class<*>, BaseBindingAdapter<*, *>>()
    var emptyBinder: BaseBindingAdapter<*, *>? = null
        set(value) {
            value?.setAdapter(this)
            field = value
        }

    /**
     * The adapter owns this copy, so later changes to the constructor's list do not reach the
     * adapter.
     */
    private val modelList: MutableList<Any> = ArrayList(models)

    /**
     * This is a read-only view that still reflects later changes to the models. Assigning works
     * like setModels.
     */
    var models: List<Any>
        get() = Collections.unmodifiableList(modelList)
        @JvmName("assignModels") set(value) = setModels(value)

    private var selectionModeListener: ((Boolean) -> Unit)? = null
    @JvmField var selectionChangedListener: ((Set<Any>) -> Unit)? = null

    /**
     * This is the live set, so callers' changes alter the adapter's selection.
     */
    @JvmField val selectedItems: HashSet<Any> = HashSet()
    var isSelectionMode = false
        @JvmName("updateSelectionMode") private set

    fun getSelectionModeListener(): ((Boolean) -> Unit)? {
        return selectionModeListener
    }

    fun setSelectionModeListener(listener: ((Boolean) -> Unit)?) {
        selectionModeListener = listener
    }

    fun getSelectionChangedListener(): ((Set<Any>) -> Unit)? {
        return selectionChangedListener
    }

    fun setSelectionChangedListener(listener: ((Set<Any>) -> Unit)?) {
        selectionChangedListener = listener
    }

    @JvmField var selectMode = SELECT_NONE

    /**
     * Turning selection on while selectMode is SELECT_NONE leaves the flag false and skips the
     * listener. Turning it off clears selectedItems without calling selectionChangedListener or
     * refreshing rows.
     */
    fun setSelectionMode(isSelectionMode: Boolean) {
        if (isSelectionMode && selectMode == SELECT_NONE) {
            this.isSelectionMode = false
        } else {
            this.isSelectionMode = isSelectionMode
            selectionModeListener?.invoke(isSelectionMode)
            if (!isSelectionMode) {
                // 清空选择
                selectedItems.clear()
            }
        }
    }

    fun setSelectionMode(selectMode: Int) = setSelectMode(selectMode)

    fun setSelecting(isSelectionMode: Boolean) = setSelectionMode(isSelectionMode)

    fun setSelectMode(selectMode: Int) {
        this.selectMode = selectMode
    }

    fun getSelectMode(): Int = selectMode

    fun getItem(position: Int): Any? = models.getOrNull(position)

    /**
     * Example: with no models and an emptyBinder set, the count is 1 and position 0 gets
     * VIEW_TYPE_EMPTY; without an emptyBinder, the count is 0.
     */
    override fun getItemCount(): Int =
        if (models.isEmpty()) {
            if (emptyBinder != null) 1 else 0
        } else models.size

    override fun getItemId(position: Int): Long {
        // Positions outside the list, including the single empty row, get id 0.
        val item = models.getOrNull(position) ?: return 0L
        return binders[item.javaClass]?.getStableId()
            ?: super.getItemId(position)
    }

    /**
     * Example: if the binders for classes A and B sit at indices 0 and 1, a B model gets view type
     * 1, and onCreateViewHolder maps 1 back to class B through keyAt.
     */
    override fun getItemViewType(position: Int): Int {
        if (isEmpty()) return VIEW_TYPE_EMPTY
        val item = models[position]
        val itemClass = item.javaClass
        if (!binders.containsKey(itemClass)) {
            throw RuntimeException("No binder for $itemClass, binders: $binders")
        }
        return binders.indexOfKey(itemClass)
    }

    fun getSelectedItems(): java.util.HashSet<Any> {
        return selectedItems
    }

    fun setEmptyBinder(emptyViewBinder: EmptyBinder<*>) {
        emptyViewBinder.setAdapter(this)
        emptyBinder = emptyViewBinder
    }

    fun registerEmpty(emptyViewBinder: EmptyBinder<*>) = setEmptyBinder(emptyViewBinder)

    fun isEmpty(): Boolean = models.isEmpty()

    fun isPositionSelected(position: Int): Boolean {
        val item = models.getOrNull(position) ?: return false
        return selectedItems.contains(item)
    }

    fun isSelected(item: Any): Boolean = selectedItems.contains(item)

    override fun onBindViewHolder(holder: DataBindingViewHolder<*>, position: Int) {
        if (isEmpty()) {
            (emptyBinder as? BaseBindingAdapter<Any, *>)?.bind(holder, position, Unit)
            return
        }
        val item = models[position]
        val adapter = binders[item.javaClass]
        (adapter as? BaseBindingAdapter<Any, *>)?.bind(holder, position, item)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup, viewType: Int
    ): DataBindingViewHolder<*> {
        val inflater = LayoutInflater.from(parent.context)
        if (viewType == VIEW_TYPE_EMPTY) {
            return emptyBinder?.createViewHolder(inflater, parent)
                ?: throw RuntimeException("no view binder")
        }
        val itemClass = binders.keyAt(viewType)
        val adapter = binders[itemClass]
        return adapter?.let {
            (it as? BaseBindingAdapter<Any, *>)?.createViewHolder(inflater, parent)
        } ?: throw RuntimeException("no view binder")
    }

    /**
     * Keys the binder by an explicit class, while register keys it by the binder's own
     * getItemClass; a later binder for the same class replaces the earlier one.
     */
    fun bind(clazz: Class<*>, adapter: BaseBindingAdapter<*, *>) {
        adapter.setAdapter(this)
        binders[clazz] = adapter
    }

    fun register(adapter: BaseBindingAdapter<*, *>) {
        adapter.setAdapter(this)
        binders[adapter.getItemClass()] = adapter
    }

    operator fun plusAssign(adapter: BaseBindingAdapter<*, *>) = register(adapter)

    fun selectAll() {
        // Only models whose binder's isSelectable returns true are added. Items that are already
        // selected stay, and selectMode is not checked here.
        val selectableItems = models.filter { binders[it.javaClass]?.isSelectable() == true }
        selectedItems.addAll(selectableItems)
        selectionChangedListener?.invoke(selectedItems)
        notifyDataSetChanged()
    }

    fun toggleSelect(position: Int) {
        val item = models.getOrNull(position) ?: return
        toggleSelect(item)
    }

    /**
     * In SELECT_SINGLE the old selection is cleared before adding, so at most one item remains; in
     * SELECT_MULTIPLE items accumulate. Example: in single mode with {A}, toggling B gives {B},
     * and toggling B again gives {}.
     */
    fun toggleSelect(item: Any) {
        // 当设置了选择模式为不可选择的时候，直接返回。
        if (selectMode == SELECT_NONE) return
        if (selectedItems.contains(item)) {
            selectedItems.remove(item)
        } else {
            if (selectMode == SELECT_SINGLE) {
                selectedItems.clear()
            }
            selectedItems.add(item)
        }
        selectionChangedListener?.invoke(selectedItems)
        notifyDataSetChanged()
    }

    fun setModels(models: List<Any>) {
        modelList.clear()
        modelList.addAll(models)
        notifyDataSetChanged()
    }

    fun addModels(models: List<Any>) {
        // The inserted range starts at the old size: with 3 models, adding 2 notifies an insertion
        // at positions 3 and 4.
        val size = this.models.size
        modelList.addAll(models)
        notifyItemRangeInserted(size, models.size)
    }

    fun moveItem(fromPosition: Int, toPosition: Int) {
        // Only the two entries trade places; the items between them keep their positions.
        Collections.swap(modelList, fromPosition, toPosition)
        notifyItemMoved(fromPosition, toPosition)
    }

    /**
     * The listener receives the now-empty live set.
     */
    fun clearSelected() {
        selectedItems.clear()
        selectionChangedListener?.invoke(selectedItems)
        notifyDataSetChanged()
    }
}
