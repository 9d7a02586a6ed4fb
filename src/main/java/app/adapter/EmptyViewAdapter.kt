/*
 * Supplies rows of Unit items that show the fixed empty-view layout, and bind sets nothing, so the
 * layout appears exactly as inflated.
 */
package app.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import me.sysavan.widgetx.databinding.LayoutEmptyViewBinding
import me.sysavan.base.adapter.BaseBindingAdapter

class EmptyViewAdapter : BaseBindingAdapter<Unit, LayoutEmptyViewBinding>() {
    override fun getItemClass(): Class<Unit> {
        return Unit::class.java
    }

    override fun createBinding(inflater: LayoutInflater, parent: ViewGroup): LayoutEmptyViewBinding {
        // Inflated with no parent, so layout attributes set on the root in XML are not applied.
        return LayoutEmptyViewBinding.inflate(inflater)
    }

    override fun bind(binding: LayoutEmptyViewBinding, position: Int, data: Unit) {}
}
