/*
 * Lists installed packages as two-line rows, filling label and package name directly and loading
 * the icon through SimpleAsync. Row clicks pass the item and its position to the owner's callback.
 */
package app.adapter

import android.content.pm.PackageManager
import android.view.LayoutInflater
import android.view.ViewGroup
import me.sysavan.base.adapter.BaseBindingAdapter
import app.widget4.AppInfo
import async.SimpleAsync
import me.sysavan.base.databinding.RecyclerItemTwoLineBinding
import me.sysavan.widgetx.R

class AppListAdapter(
    private val packageManager: PackageManager,
    private val clickCallback: (AppInfo, Int) -> Unit
) :
    BaseBindingAdapter<AppInfo, RecyclerItemTwoLineBinding>() {
    override fun bind(binding: RecyclerItemTwoLineBinding, position: Int, data: AppInfo) {
        binding.root.setOnClickListener {
            clickCallback(data, position)
        }
        binding.tvTitle.text = data.packageInfo.applicationInfo!!.loadLabel(packageManager)
        binding.tvSubtitle.text = data.packageInfo.packageName
        binding.ivIcon.tag = data
        // The placeholder stays until the icon loads, so a reused row does not keep a previous
        // app's icon.
        binding.ivIcon.setImageResource(R.drawable.ic_ac_unit_white_24dp)
        SimpleAsync(binding.root.context) {
            data.packageInfo.applicationInfo!!.loadIcon(packageManager)
        }.postResult {
            // If the row was rebound while loading, the tag no longer equals this item and the
            // late icon is dropped.
            if (binding.ivIcon.tag == data) {
                binding.ivIcon.setImageDrawable(it)
            }
        }
    }

    override fun createBinding(inflater: LayoutInflater, parent: ViewGroup): RecyclerItemTwoLineBinding {
        return RecyclerItemTwoLineBinding.inflate(inflater, parent, false)
    }

    override fun getItemClass(): Class<AppInfo> {
        return AppInfo::class.java
    }
}
