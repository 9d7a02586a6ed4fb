/*
 * Shows banner items with a message and two labeled buttons, and forwards each button's click
 * together with its banner item to the listener.
 */
package app.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import me.sysavan.base.adapter.BaseBindingAdapter
import app.model.BannerModel
import me.sysavan.widgetx.databinding.RecyclerItemBannerBinding

class BannerAdapter(val listener: BannerListener) :
    BaseBindingAdapter<BannerModel, RecyclerItemBannerBinding>() {
    override fun bind(binding: RecyclerItemBannerBinding, position: Int, data: BannerModel) {
        binding.tvMessage.text = data.message
        binding.btnLeft.text = data.left
        binding.btnRight.text = data.right
        binding.btnLeft.setOnClickListener {
            listener.onLeftClick(data)
        }
        binding.btnRight.setOnClickListener {
            listener.onRightClick(data)
        }
    }

    override fun createBinding(inflater: LayoutInflater, parent: ViewGroup): RecyclerItemBannerBinding {
        // The parent is passed only for layout parameters; with attachToRoot false the list adds
        // the row itself.
        return RecyclerItemBannerBinding.inflate(inflater, parent, false)
    }

    override fun getItemClass(): Class<BannerModel> {
        return BannerModel::class.java
    }

    /**
     * Implemented by the owner; each callback receives the banner whose button was pressed.
     */
    interface BannerListener {
        // 右边的按钮被点击了
        fun onRightClick(bannerModel: BannerModel)

        // 左边的按钮被点击了
        fun onLeftClick(bannerModel: BannerModel)
    }
}
