/*
 * Lists popup styles, each row drawing a set of app icons in appIconsView. Package names come from
 * the entity's packages call using a shared Gson; an empty result falls back to the first five
 * non-system installed packages, computed once on first use. A row tap forwards the entity to the
 * PackageSelectListener.
 */
package app.adapter

import android.content.pm.ApplicationInfo
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.entity.PopupEntity
import com.google.gson.Gson
import me.sysavan.widgetx.databinding.RecyclerItemPopupBinding
import me.sysavan.base.adapter.BaseBindingAdapter

class PopupAdapter(
    val callback: PackageSelectListener,
) : BaseBindingAdapter<PopupEntity, RecyclerItemPopupBinding>() {
    override fun getItemClass(): Class<PopupEntity> = PopupEntity::class.java
    override fun createBinding(
        inflater: LayoutInflater,
        parent: ViewGroup,
    ): RecyclerItemPopupBinding = RecyclerItemPopupBinding.inflate(inflater, parent, false)

    /**
     * One Gson instance is reused for every bind's packages call.
     */
    private val packageFilter = Gson()

    // 获取系统前五个非系统App
    @Suppress("DEPRECATION")
    val packages: List<String> by lazy {
        // Computed on first access, which happens in bind, using the adapter's context; example:
        // eight user apps keep the first five in returned order, three keep all three.
        context.packageManager.getInstalledPackages(0)
            .filter { packageInfo -> (packageInfo.applicationInfo!!.flags and ApplicationInfo.FLAG_SYSTEM) == 0 }
            .let {
                if (it.count() > 5) {
                    it.subList(0, 5)
                } else {
                    it
                }
            }
            .map { packageInfo -> packageInfo.packageName }
    }

    private fun onItemClick(entity: PopupEntity, view: View) {
        callback.onSelect(entity)
    }

    override fun bind(
        binding: RecyclerItemPopupBinding,
        position: Int,
        data: PopupEntity,
    ) {
        binding.root.setOnClickListener {
            onItemClick(data, it)
        }
        // 过滤包名，一个都没有就使用前5
        val packageNames = data
            .packages(packageFilter)
            .let {
                // An empty list is turned into null so the elvis operator falls back to the
                // default packages.
                if (it.isEmpty()) {
                    null
                } else {
                    it
                }
            }
            ?: packages
        // Lists are compared by content; only a change clears and refills selectPackages and
        // clears the cached drawables with them, so rebinding the same packages keeps the loaded
        // icons.
        if (binding.appIconsView.selectPackages != packageNames) {
            binding.appIconsView.selectPackages.clear()
            binding.appIconsView.drawables.clear()
            binding.appIconsView.selectPackages.addAll(packageNames)
        }
    }

    interface PackageSelectListener {
        fun onSelect(entity: PopupEntity)
    }
}
