/*
 * Binds each WidgetAction to a list row and reports taps on the row through callback. The row
 * shows a title, an optional description, and an icon on a tinted round background. The title is
 * the action's own description field. The second line comes from getDescriptionText and is shown
 * only when it differs from that title, so an action with no extra detail takes one line.
 */
package app.adapter

import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.entity.WidgetAction
import app.util.getActionColor
import app.util.getActionIcon
import app.util.getDescriptionText
import app.view.gone
import app.view.visible
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.RecyclerItemActionBinding
import me.sysavan.base.adapter.BaseBindingAdapter

class ActionAdapter(val callback: (WidgetAction) -> Unit) :
    BaseBindingAdapter<WidgetAction, RecyclerItemActionBinding>() {
    override fun createBinding(inflater: LayoutInflater,
                                      parent: ViewGroup): RecyclerItemActionBinding {
        // Inflates against parent so the row gets layout params, but does not attach it, because
        // the RecyclerView attaches rows itself.
        return RecyclerItemActionBinding.inflate(inflater, parent, false)
    }

    override fun getItemClass(): Class<WidgetAction> {
        return WidgetAction::class.java
    }

    override fun bind(binding: RecyclerItemActionBinding,
                                 position: Int,
                                 action: WidgetAction) {
        val context = binding.root.context
        // 显示动作名称和描述
        binding.tvTitle.text = action.description
        val descriptionText = action.getDescriptionText(context)
        // 动作描述和名称一致，不显示描述
        if (descriptionText == action.description) {
            binding.tvContent.gone()
        } else {
            // 显示动作描述
            binding.tvContent.visible()
            binding.tvContent.text = descriptionText
        }
        val icon = action.getActionIcon(context)
        binding.ivIcon.setImageDrawable(icon)
        // 设置形状颜色
        val background = context.getDrawable(R.drawable.bg_round_500)
        background?.setColorFilter(action.getActionColor(context), PorterDuff.Mode.ADD)
        binding.ivIcon.background = background
        // 点击事件
        binding.root.setOnClickListener { notifyActionClick(action, it) }
    }

    private fun notifyActionClick(action: WidgetAction, view: View) {
        callback.invoke(action)
    }
}
