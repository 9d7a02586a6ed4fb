/*
 * Shows the widget's elements in a vertical list that supports selection and drag-to-reorder. The
 * list is refilled from ElementListHost.getElements on setup and on every resume. A press reported
 * through ElementAdapter.TouchCallback starts a drag through the ItemTouchHelper. Each step of
 * that drag swaps the order indices of the two elements, moves the row and calls onOrderChanged.
 * Selection changes go to applyOrder as ElementBase items sorted by index, and the parent fragment
 * must implement ElementListHost.
 */
package me.sysavan.widgetx.widget.element.fragments

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.adapter.ElementAdapter
import app.element.BackgroundElement
import app.element.ElementBase
import app.element.ImageElement
import app.element.ShapeElement
import app.element.ShapeElement2
import app.element.TextElement
import app.layout.LayoutManagers
import me.sysavan.base.BaseFragment
import me.sysavan.base.adapter.RecyclerAdapter
import me.sysavan.base.databinding.FragmentListBinding
import me.sysavan.widgetx.R
import me.sysavan.widgetx.view.ElementView
import me.sysavan.widgetx.widget.element.ElementWidgetConfigureActivity

/**
 * 元素列表
 */
class ElementListFragment : BaseFragment<ElementWidgetConfigureActivity, FragmentListBinding>(),
    ElementAdapter.TouchCallback {
    companion object Factory {
        fun newInstance(): ElementListFragment = ElementListFragment().apply {
            arguments = Bundle()
        }
    }

    override fun getLayoutId(): Int = R.layout.fragment_list

    /**
     * Allows dragging up and down only; the swipe flags are 0, so swiping is disabled and onSwiped
     * stays empty.
     */
    val touchCallback = object : ItemTouchHelper.Callback() {

        override fun getMovementFlags(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder
        ): Int {
            return makeMovementFlags(
                ItemTouchHelper.UP or ItemTouchHelper.DOWN,
                0
            )
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}
        override fun onMove(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            target: RecyclerView.ViewHolder
        ): Boolean {
            // Swaps the order indices of the two rows. Dragging an element with index 3 onto one
            // with index 1 leaves the dragged element at 1 and the other at 3. A drop onto the
            // background row, or onto a position with no item, is refused. If either item is not
            // an ElementBase, the move is accepted without any reordering.
            val fromPosition = viewHolder.adapterPosition
            val toPosition = target.adapterPosition
            val fromElement = adapter.getItem(fromPosition) ?: return false
            val toElement = adapter.getItem(toPosition) ?: return false
            if (toElement is BackgroundElement) return false
            if (fromElement is ElementBase && toElement is ElementBase) {
                val fromOrder = fromElement.getElementData().index()
                val toOrder = toElement.getElementData().index()
                fromElement.getElementData().resetOrder(toOrder)
                toElement.getElementData().resetOrder(fromOrder)
                adapter.moveItem(fromPosition, toPosition)
                host.onOrderChanged()
            }
            return true
        }
    }
    val itemTouchHelper = ItemTouchHelper(touchCallback)
    /**
     * One ElementAdapter renders all five element types and gets this fragment as its
     * TouchCallback. The adapter is built on first use, which can come from setupViews or from
     * touchCallback.
     */
    val adapter: RecyclerAdapter by lazy {
        RecyclerAdapter().also {
            val elementAdapter = ElementAdapter(this)
            it.bind(ShapeElement2::class.java, elementAdapter)
            it.bind(ImageElement::class.java, elementAdapter)
            it.bind(TextElement::class.java, elementAdapter)
            it.bind(ShapeElement::class.java, elementAdapter)
            it.bind(BackgroundElement::class.java, elementAdapter)
            it.setSelectMode(2)
            it.setSelectionMode(true)
        }
    }
    /**
     * Throws when the fragment has no parent or when the parent does not implement
     * ElementListHost.
     */
    val host: ElementListHost
        get() = (parentFragment ?: throw RuntimeException()) as? ElementListHost
            ?: throw RuntimeException()

    override fun setupViews(savedInstanceState: Bundle?) {
        binding.recyclerView.layoutManager = LayoutManagers.newVerticalLinear(requireContext())
        binding.recyclerView.adapter = adapter
        // Selected items that are not ElementBase are dropped and the rest are sorted ascending by
        // index, so selecting elements with indices 4, 1 and 2 passes them in the order 1, 2, 4.
        adapter.setSelectionChangedListener {
            host.applyOrder(this@ElementListFragment, it.mapNotNull {
                it as? ElementBase
            }.sortedWith { o1, o2 ->
                compareValues(o1.getElementData().index(), o2.getElementData().index())
            })
        }
        itemTouchHelper.attachToRecyclerView(binding.recyclerView)
        refreshAdapter()
    }

    /**
     * Reloads the models from the host each time the fragment resumes, on top of the load in
     * setupViews.
     */
    override fun onResume() {
        super.onResume()
        refreshAdapter()
    }

    fun refreshAdapter() {
        adapter.setModels(host.getElements())
    }

    override fun onItemPressed(view: View) {
        // Starts a drag of the pressed row; the movement flags from touchCallback then limit it to
        // vertical moves.
        val childViewHolder = binding.recyclerView.getChildViewHolder(view) ?: return
        itemTouchHelper.startDrag(childViewHolder)
    }

    fun selectAll() {
        adapter.selectAll()
    }

    fun clearSelection() {
        adapter.clearSelected()
    }

    interface ElementListHost {
        fun getElements(): List<ElementView.ElementManager>

        fun applyOrder(fragment: ElementListFragment, elements: List<ElementBase>)

        fun onOrderChanged()
    }
}
