/*
 * Binds each AppInfo into a popup cell showing the app's label and launcher icon, and forwards
 * taps and long presses to the AppClickListener given at construction. The label color falls back
 * from the constructor textColor to the style's textColor and then to white, and the text size
 * comes from the style or defaults to 12. The icon loaded from the PackageManager is also set as
 * the mask layer of a ripple background, so the press ripple takes the icon's shape.
 */
package app.adapter

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.drawable.RippleDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.entity.PopupEntity
import app.io.dp
import app.widget4.AppInfo
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.RecyclerItemPopupAppBinding
import me.sysavan.base.adapter.BaseBindingAdapter

/**
 * A non-null textColor overrides the style color for every item; it is only read in bind, so rows
 * already on screen keep their old color until they are bound again.
 */
class AppPopupAdapter(
    var textColor: Int?,
    val callback: AppClickListener,
) : BaseBindingAdapter<AppInfo, RecyclerItemPopupAppBinding>() {
    interface AppClickListener {
        fun onClick(appInfo: AppInfo)
        fun onLongClick(appInfo: AppInfo): Boolean
    }

    /**
     * When null, labels fall back to white text at size 12 unless textColor is set.
     */
    var style: PopupEntity? = null

    override fun getItemClass(): Class<AppInfo> = AppInfo::class.java
    override fun createBinding(
        inflater: LayoutInflater,
        parent: ViewGroup,
    ): RecyclerItemPopupAppBinding =
        RecyclerItemPopupAppBinding.inflate(inflater, parent, false)

    private fun onItemClick(data: AppInfo, view: View) {
        callback.onClick(data)
    }

    private fun onItemLongClick(data: AppInfo, view: View): Boolean {
        // The listener's Boolean becomes the long-click result, where true marks the event as
        // consumed.
        return callback.onLongClick(data)
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    override fun bind(
        binding: RecyclerItemPopupAppBinding,
        position: Int,
        data: AppInfo,
    ) {
        binding.itemLayout.setOnClickListener {
            onItemClick(data, it)
        }
        binding.itemLayout.setOnLongClickListener {
            onItemLongClick(data, it)
        }
        binding.tvLabel.text = data.label
        // Example: textColor null and style null gives Color.WHITE; textColor null with a style
        // gives style.textColor.
        binding.tvLabel.setTextColor(this.textColor ?: this.style?.textColor ?: Color.WHITE)
        // Six ems of width with at most two lines makes long app names wrap instead of widening
        // the cell.
        binding.tvLabel.setEms(6)
        binding.tvLabel.maxLines = 2
        binding.tvLabel.textSize = (this.style?.textSize ?: 12).toFloat()
        val packageManager = binding.root.context.packageManager
        // 设置图像
        val icon = data.packageInfo.applicationInfo!!.loadIcon(packageManager)
        // 56 dp is converted to pixels, and the icon is bounded to a square of that size.
        val size = 56.dp.toInt()
        icon.setBounds(0, 0, size, size)
        binding.ivIcon.setImageDrawable(icon)
        // 修改水波纹颜色
        try {
            (binding.root.resources.getDrawable(R.drawable.ripple_icon_click) as RippleDrawable)
                .apply {
                    // Putting the icon in the mask layer makes the ripple follow the icon's
                    // outline; if the lookup or cast throws, the layout keeps its existing
                    // background.
                    setDrawableByLayerId(android.R.id.mask, icon)
                }
                .also {
                    binding.itemLayout.background = it
                }
        } catch (ex: Exception) {
        }

    }
}
