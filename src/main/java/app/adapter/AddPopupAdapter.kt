/*
 * Shows rows whose data is Unit as one fixed add button, so the items themselves carry nothing to
 * display. Each bound row gets the same add icon tinted with the accent color. A tap on its add
 * layout calls the constructor's callback with no arguments.
 */
package app.adapter

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.ViewGroup
import me.sysavan.base.adapter.BaseBindingAdapter
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.RecyclerItemAddPopupBinding

class AddPopupAdapter(val callback: () -> Unit) :
    BaseBindingAdapter<Unit, RecyclerItemAddPopupBinding>() {
    override fun getItemClass(): Class<Unit> = Unit::class.java

    override fun createBinding(
        inflater: LayoutInflater,
        parent: ViewGroup
    ): RecyclerItemAddPopupBinding {
        return RecyclerItemAddPopupBinding.inflate(inflater, parent, false)
    }

    override fun bind(binding: RecyclerItemAddPopupBinding, position: Int, data: Unit) {
        binding.ivIcon.setImageResource(R.drawable.ic_add_white_24dp)
        val color = binding.root.resources.getColor(R.color.colorAccent)
        // The tint replaces the drawable's own white, so the icon shows in the accent color.
        binding.ivIcon.imageTintList = ColorStateList.valueOf(color)
        // The listener sits on layoutAdd, not on binding.root.
        binding.layoutAdd.setOnClickListener {
            callback.invoke()
        }
    }
}
