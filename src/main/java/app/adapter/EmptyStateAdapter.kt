/*
 * Fills the empty-state layout from a DialogInfo. The icon is shown or hidden depending on whether
 * one is set, and the title and button are written only when present.
 */
package app.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import app.view.gone
import app.view.visible
import app.widget4.DialogInfo
import me.sysavan.widgetx.databinding.LayoutEmptyBinding
import me.sysavan.base.adapter.EmptyBinder

class EmptyStateAdapter( val emptyModel: DialogInfo) :
    EmptyBinder<LayoutEmptyBinding>() {
    override fun createBinding(inflater: LayoutInflater,
                                      parent: ViewGroup): LayoutEmptyBinding {
        return LayoutEmptyBinding.inflate(inflater, parent, false)
    }

    override fun bind(binding: LayoutEmptyBinding) {
        if (emptyModel.icon == null) {
            binding.iv.gone()
        } else {
            binding.iv.visible()
            binding.iv.setImageResource(emptyModel.icon)
        }
        // A null title or button leaves that view as the inflated layout has it. The button is
        // made visible and gets its click listener only in the non-null branch.
        if (null != emptyModel.title) {
            binding.tvTitle.text = emptyModel.title
        }
        if (null != emptyModel.button) {
            binding.btn.visible()
            binding.btn.text = emptyModel.button
            // 设置点击
            binding.btn.setOnClickListener(emptyModel.clickListener)
        }
    }
}
