/*
 * Lists String names, each with an import button. Every button calls the same parameterless
 * ImportCallback.onImportClick, so the receiver is not told which row was pressed.
 */
package app.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import me.sysavan.base.adapter.BaseBindingAdapter
import me.sysavan.widgetx.databinding.RecyclerItemKwgtImportBinding

class KwgtImportAdapter(
    val callback: ImportCallback
) : BaseBindingAdapter<String, RecyclerItemKwgtImportBinding>() {

    override fun getItemClass(): Class<String> = String::class.java

    override fun createBinding(inflater: LayoutInflater, parent: ViewGroup): RecyclerItemKwgtImportBinding {
        return RecyclerItemKwgtImportBinding.inflate(inflater, parent, false)
    }

    override fun bind(binding: RecyclerItemKwgtImportBinding, position: Int, item: String) {
        // Each item string is shown unchanged as the row's label.
        binding.tvName.text = item
        binding.btnImport.setOnClickListener {
            callback.onImportClick()
        }
    }

    interface ImportCallback {
        fun onImportClick()
    }
}
