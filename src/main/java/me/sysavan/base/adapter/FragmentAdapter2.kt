/*
 * A ViewPager2 state adapter over a caller-supplied mutable list of fragments. Item ids come from
 * each fragment's identity hash, and containsItem checks those ids against the current list. This
 * lets the adapter tell which fragments remain after setFragments.
 */
package me.sysavan.base.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter

class FragmentAdapter2(fm: FragmentManager, lifecycle: Lifecycle, private val fragments: MutableList<Fragment>) : FragmentStateAdapter(fm, lifecycle) {

    fun setFragments(fragments: List<Fragment>) {
        // A copy is taken before clearing, so passing the adapter's own list does not empty it.
        val items = fragments.toList()
        this.fragments.clear()
        this.fragments.addAll(items)
        notifyDataSetChanged()
    }

    override fun createFragment(position: Int): Fragment {
        return fragments[position]
    }

    override fun getItemCount(): Int {
        return fragments.size
    }

    override fun getItemId(position: Int): Long {
        return System.identityHashCode(fragments[position]).toLong()
    }

    override fun containsItem(itemId: Long): Boolean {
        // Linear scan over the list, so it costs one identity hash per fragment.
        return fragments.any { System.identityHashCode(it).toLong() == itemId }
    }
}
