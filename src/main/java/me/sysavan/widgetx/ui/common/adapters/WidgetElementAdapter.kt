/*
 * Supplies the ViewPager2 pages of a widget editor: page 0 is the widget options page, page 1 the
 * element list, and each later page is the option page of one element, chosen by the element's
 * runtime type. Elements are kept sorted by descending index(), so a page position minus 2 is an
 * index into that sorted list. Item ids are 0 and 1 for the fixed pages and the element's uniqueId
 * otherwise, and containsItem follows the same scheme so FragmentStateAdapter can keep or drop
 * saved fragments. The Point passed to option pages comes from the constructor callback.
 */
package me.sysavan.widgetx.ui.common.adapters

import android.graphics.Point
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import app.entity.Element2
import app.entity.ElementBackground
import app.entity.PictureElement
import app.entity.ProgressElement
import app.entity.ShapeElement
import app.entity.TextElement
import java.util.Collections
import me.sysavan.widgetx.widget.element.fragments.ElementBackgroundFragment
import me.sysavan.widgetx.widget.element.fragments.ElementListFragment
import me.sysavan.widgetx.widget.element.fragments.ElementWidgetOptionFragment
import me.sysavan.widgetx.widget.element.fragments.PictureElementOptionFragment
import me.sysavan.widgetx.widget.element.fragments.ProgressElementOptionFragment
import me.sysavan.widgetx.widget.element.fragments.SimpleShapeElementOptionFragment
import me.sysavan.widgetx.widget.element.fragments.TextElementOptionFragment

class WidgetElementAdapter(fragment: Fragment, callback: () -> Point) : FragmentStateAdapter(fragment) {

    /**
     * The callback runs only on the first read of point, so every later option page gets that same
     * Point.
     */
    private val pointLazy = lazy(callback)
    /**
     * Every add re-sorts this list, but the remove methods change it without notifying the
     * adapter; sortElements is the only method here that notifies.
     */
    private var elements = ArrayList<Element2>()

    fun addElements(elements: List<Element2>) {
        this.elements.addAll(elements)

        if (this.elements.size > 1) {
            // Comparing o2 to o1 sorts descending: indices 1, 3, 2 become 3, 2, 1.
            this.elements.sortWith { o1, o2 -> compareValues(o2.index(), o1.index()) }
        }
    }

    override fun createFragment(position: Int): Fragment {
        if (position == 0) {
            return ElementWidgetOptionFragment.newInstance()
        }

        if (position == 1) {
            return ElementListFragment.newInstance()
        }
        // Element pages start at position 2, so position 2 shows elements[0], the element with the
        // highest index.
        return when (val element = elements[position - 2]) {
            is TextElement -> {
                TextElementOptionFragment.newInstance(element.uniqueId, point)
            }
            is PictureElement -> {
                PictureElementOptionFragment.newInstance(element.uniqueId, point)
            }
            is ProgressElement -> {
                ProgressElementOptionFragment.newInstance(element.uniqueId, point)
            }
            is ShapeElement -> {
                SimpleShapeElementOptionFragment.create(element.uniqueId, point)
            }
            is ElementBackground -> {
                ElementBackgroundFragment.newInstance(element.uniqueId)
            }
            else -> {
                // An element of any other type falls back to the widget options page.
                ElementWidgetOptionFragment.newInstance()
            }
        }
    }

    fun addElement(element: Element2) {
        elements.add(element)

        if (elements.size > 1) {
            elements.sortWith { o1, o2 -> compareValues(o2.index(), o1.index()) }
        }
    }

    fun findElementById(uniqueId: Long): Element2? {
        return elements.find { it.uniqueId == uniqueId }
    }

    private val point get() = pointLazy.value

    /**
     * Position here is an index into the element list, not a pager page.
     */
    fun getElementAt(position: Int): Element2 {
        return elements[position]
    }

    /**
     * With no elements only page 0 exists, so the list page appears once an element is added;
     * three elements give five pages.
     */
    override fun getItemCount(): Int = if (elements.isEmpty()) 1 else elements.size + 2

    override fun getItemId(position: Int): Long {
        // The two fixed pages use their position as their id.
        if (position < 2) {
            return position.toLong()
        }
        val element = elements[position - 2]
        return element.uniqueId
    }

    override fun containsItem(itemId: Long): Boolean {
        // This must agree with getItemId and getItemCount, or FragmentStateAdapter drops fragments
        // still on screen; id 1 counts only while the list page exists.
        return itemId == 0L || (itemId == 1L && elements.isNotEmpty()) ||
            elements.any { it.uniqueId == itemId }
    }


    fun indexOfElement(element: Element2): Int {
        return elements.indexOf(element)
    }

    fun getElements(): List<Element2> {
        // Returns a read-only snapshot, so later adds and removes do not show in it.
        return Collections.unmodifiableList(ArrayList(elements))
    }

    fun removeElements(element: List<Element2>): List<Element2> {
        elements.removeAll(element)
        // Returns the live internal list, not a copy.
        return this.elements
    }

    fun removeElement(element: Element2): List<Element2> {
        elements.remove(element)
        return this.elements
    }


    fun sortElements() {
        if (elements.size > 1) {
            elements.sortWith { o1, o2 -> compareValues(o2.index(), o1.index()) }
        }
        // Refreshes every page, because re-sorting can move any element to a new position.
        notifyDataSetChanged()
    }
}
