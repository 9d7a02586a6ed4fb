/*
 * A two-column grid list that lets a parent fragment or activity receive the item the user picks.
 * Subclasses fill the shared, lazily created adapter and register its binders. setupViews attaches
 * the grid and the adapter, and getCallback finds the receiver, checking the parent fragment
 * before the activity.
 */
package me.sysavan.widgetx.ui.common.fragments.resourceselector

import android.os.Bundle
import androidx.recyclerview.widget.GridLayoutManager
import app.layout.newGrid
import me.sysavan.base.BaseActivity
import me.sysavan.base.BaseFragment
import me.sysavan.base.adapter.RecyclerAdapter
import me.sysavan.base.databinding.FragmentListBinding
import me.sysavan.widgetx.R
import app.util.selectIfTrue

open class BaseSelectorFragment<T : Any> : BaseFragment<BaseActivity, FragmentListBinding>() {

    // 首次访问时才创建 adapter
    val adapter: RecyclerAdapter by lazy {
        RecyclerAdapter()
    }

    override fun setupViews(savedInstanceState: Bundle?) {
        val layoutManager = requireContext().newGrid(2)
        // The lookup reads the adapter each time layout asks. While adapter.isEmpty() is true,
        // every position spans both columns, so a single row fills the width. Otherwise each item
        // takes one of the two columns.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // 当 adapter 为空时，整个宽度占据 2 列
                return (adapter.isEmpty()).selectIfTrue(
                    onTrue = 2,
                    onFalse = 1
                )
            }
        }
        binding.recyclerView.layoutManager = layoutManager
        binding.recyclerView.adapter = adapter
    }

    @Suppress("UNCHECKED_CAST")
    fun getCallback(): Callback<T> {
        return when {
            // 首先检查 parentFragment 是否是目标 Callback
            parentFragment is Callback<*> -> parentFragment as Callback<T>
            // 再次检查 activity 是否是目标 Callback
            activity is Callback<*> -> activity as Callback<T>
            // 都找不到，抛出异常
            else -> throw RuntimeException()
        }
    }

    /**
     * 选中条目后的回调，由父 Fragment 或 Activity 实现
     */
    interface Callback<T : Any> {
        /**
         * @param model 选中的条目
         */
        fun onItemSelected(model: T)
    }

    override fun getLayoutId(): Int = R.layout.fragment_list

}
