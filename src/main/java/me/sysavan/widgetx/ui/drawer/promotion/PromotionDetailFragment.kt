/*
 * Shows one promotion loaded by id through PromotionLoader, which deletes the stored row as it
 * reads it. The title, description and time range are bound once the load returns. The button is
 * dimmed when VersionChecker.checkTime fails, but its click checks the dates itself before opening
 * the url in another app. Both the toolbar and the back press call the host's onFragmentBack with
 * this class.
 */
package me.sysavan.widgetx.ui.drawer.promotion

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import async.SimpleAsync
import me.sysavan.base.BaseFragment
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.FragmentPromotionDetailBinding
import app.ui.BackPressHandler as BackPressable
import app.util.VersionChecker
import app.util.error
import app.util.formatDate
import app.util.selectIfTrue
import java.util.Date

class PromotionDetailFragment : BaseFragment<PromotionActivity, FragmentPromotionDetailBinding>(), BackPressable {

    override fun getLayoutId() = R.layout.fragment_promotion_detail

    override fun setupViews(savedInstanceState: Bundle?) {
        // Set before the id check, so back still works when no id was passed.
        binding.toolbar.setNavigationOnClickListener {
            hostActivity.onFragmentBack(PromotionDetailFragment::class)
        }
        val promotionId = getArgument<Long>(ARG_PROMOTION_ID) ?: return
        SimpleAsync(requireContext(), PromotionLoader(promotionId))
            .postResultSafely { promotion ->
                binding.tvTitle.text = promotion!!.title
                binding.tvDesc.text = promotion.desc
                binding.tvTime.text = getString(
                    R.string.promotion_time_format,
                    formatMinTimeLabel(promotion.minTime()), formatDate(promotion.maxTime())
                )
                // Dimming is only visual: the button stays clickable, and the click handler
                // decides what happens.
                binding.btnGo.alpha = selectIfTrue(VersionChecker.checkTime(promotion), 1f, 0.6f)
                binding.btnGo.setOnClickListener {
                    when {
                        // "Over" is checked before "not started". Only a promotion inside both
                        // bounds opens its url through ACTION_VIEW; an end of -1 means no end.
                        promotion.maxTime() > -1 && promotion.maxTime() < System.currentTimeMillis() -> {
                            showToast(getString(R.string.promotion_is_over))
                        }
                        // A start of -1 is never later than now, so a promotion without a start
                        // date passes this check.
                        promotion.minTime() > System.currentTimeMillis() -> {
                            showToast(getString(R.string.promotion_has_not_started_yet))
                        }
                        else -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(promotion.url)).apply {
                            // FLAG_ACTIVITY_NEW_TASK starts the viewer as its own task.
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        })
                    }
                }
            }
            .setErrorHandler {
                error(this, it.message, it)
            }
    }

    private fun formatMinTimeLabel(time: Long): String {
        // A start of -1 means no start date and shows the from-now-on text instead of a date.
        return if (time == -1L) getString(R.string.from_now_on) else formatDate(Date(time), "yyyy-MM-dd")
    }

    private fun formatDate(time: Long): String = formatDate(Date(time), "yyyy-MM-dd")

    /**
     * Back is handed to the host, which either shows the list or finishes, and true is returned
     * after that.
     */
    override fun onBackPressed(): Boolean {
        hostActivity.onFragmentBack(PromotionDetailFragment::class)
        return true
    }

    companion object {

        const val ARG_PROMOTION_ID = "promotion_id"

        /**
         * The id is stored under ARG_PROMOTION_ID and read back in setupViews. A fragment made
         * without it loads nothing.
         */
        fun newInstance(promotionId: Long): PromotionDetailFragment = PromotionDetailFragment().apply {
            arguments = Bundle().apply {
                putLong(ARG_PROMOTION_ID, promotionId)
            }
        }
    }
}
