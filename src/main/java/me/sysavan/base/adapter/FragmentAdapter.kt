/*
 * A ViewPager adapter over a caller-supplied mutable list of fragments. setFragments swaps the
 * contents and notifies the pager. getItemPosition reports POSITION_NONE for fragments no longer
 * in the list, so the pager drops their pages.
 */
package me.sysavan.base.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.PagerAdapter

class FragmentAdapter(fm: FragmentManager, private val fragments: MutableList<Fragment>) : FragmentPagerAdapter(fm) {
    fun setFragments(fragments: List<Fragment>) {
        // A copy is taken first because the caller may pass the very list backing this adapter,
        // and clearing it would then leave nothing to add.
        val items = fragments.toList()
        this.fragments.clear()
        this.fragments.addAll(items)
        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        return fragments.size
    }

    override fun getItem(position: Int): Fragment {
        return fragments[position]
    }

    override fun getItemId(position: Int): Long {
        // The id comes from the fragment's hashCode, so a fragment keeps its id when its position
        // changes.
        return fragments[position].hashCode().toLong()
    }

    override fun getItemPosition(`object`: Any): Int {
        val index = fragments.indexOf(`object`)
        return if (index >= 0) index else PagerAdapter.POSITION_NONE
    }
}
