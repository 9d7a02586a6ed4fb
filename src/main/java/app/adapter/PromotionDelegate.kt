package app.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import me.sysavan.base.adapter.BaseBindingAdapter
import app.entity.Promotion
import app.util.DateFormats
import app.view.gone
import app.view.visible
import java.util.Date
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.RecyclerItemPromotionBinding

class PromotionDelegate(val onClick: (Promotion) -> Unit) :
    BaseBindingAdapter<Promotion, RecyclerItemPromotionBinding>() {
    override fun createBinding(
        inflater: LayoutInflater,
        parent: ViewGroup
    ): RecyclerItemPromotionBinding {
        return RecyclerItemPromotionBinding.inflate(inflater, parent, false)
    }

    override fun getItemClass(): Class<Promotion> {
        return Promotion::class.java
    }

    override fun bind(
        binding: RecyclerItemPromotionBinding,
        position: Int,
        data: Promotion
    ) {
        // Only status 10 shows the tvNew badge. Any other value hides it.
        if (data.status == 10) {
            binding.tvNew.visible()
        } else {
            binding.tvNew.gone()
        }
        binding.tvTitle.text = data.title
        // A minTime field of -1 shows "from now on". Otherwise the start date from minTime() is
        // formatted as year-month-day.
        binding.tvTime.text = if (data.minTime == -1L) {
            binding.root.resources.getString(R.string.from_now_on)
        } else {
            DateFormats.ymdFormat.format(Date(data.minTime()))
        }
        when {
            // Order matters here. An ended promotion hides the status and replaces the time text
            // with "over", even when a start date was set. Only then is a future start shown as
            // not started, and anything else counts as ongoing. An end of -1 means no end.
            data.maxTime() > -1 && data.maxTime() < System.currentTimeMillis() -> {
                binding.tvStatus.gone()
                binding.tvTime.text = binding.root.context.getString(R.string.over)
            }

            data.minTime() > System.currentTimeMillis() -> {
                binding.tvStatus.visible()
                binding.tvStatus.text = binding.root.context.getString(R.string.not_started_yet)
            }

            else -> {
                binding.tvStatus.visible()
                binding.tvStatus.text = binding.root.context.getString(R.string.ongoing)
            }
        }
        binding.root.setOnClickListener {
            onClick(data)
        }
    }
}
