package me.sysavan.base.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter

/**
 * Shares the caller's list. setFragments clears and refills it in place.
 */
class FragmentAdapter2(fm: FragmentManager, lifecycle: Lifecycle, private val fragments: MutableList<Fragment>) : FragmentStateAdapter(fm, lifecycle) {

    fun setFragments(fragments: List<Fragment>) {
        this.fragments.clear()
        this.fragments.addAll(fragments)
        notifyDataSetChanged()
    }

    override fun createFragment(position: Int): Fragment {
        // Hands out the stored instance for this position.
        return fragments[position]
    }

    override fun getItemCount(): Int {
        return fragments.size
    }
}
