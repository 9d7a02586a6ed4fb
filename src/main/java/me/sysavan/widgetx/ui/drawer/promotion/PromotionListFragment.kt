/*
 * Shows the active promotions in a vertical list. A background task loads them, and its result
 * hides the progress bar and installs an adapter. The adapter's delegate sends each tapped
 * promotion to the host activity: to the web view when openInApp is set, otherwise to the detail
 * screen.
 */
package me.sysavan.widgetx.ui.drawer.promotion

import android.os.Bundle
import app.adapter.PromotionDelegate
import app.layout.LayoutManagers.newVerticalLinear
import app.widget3.PromotionDao
import async.SimpleAsync
import me.sysavan.base.BaseFragment
import me.sysavan.base.adapter.RecyclerAdapter
import me.sysavan.base.databinding.FragmentListSimpleBinding
import me.sysavan.widgetx.R

class PromotionListFragment : BaseFragment<PromotionActivity, FragmentListSimpleBinding>() {

    override fun getLayoutId() = R.layout.fragment_list_simple

    override fun setupViews(savedInstanceState: Bundle?) {
        binding.toolbar.apply {
            setTitle(R.string.promotion)
            setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
            // The back arrow asks the host to pop this fragment, identified by its class.
            setNavigationOnClickListener { hostActivity.onFragmentBack(PromotionListFragment::class) }
        }
        binding.recyclerView.layoutManager = newVerticalLinear(requireContext())

        SimpleAsync(requireContext()) {
            PromotionDao().getActivePromotions()
        }.postResultSafely { promotions ->
            binding.progressBar.hide()
            // The adapter is built only when results are posted, so the list stays empty while the
            // progress bar shows.
            binding.recyclerView.adapter = RecyclerAdapter(promotions).apply {
                register(PromotionDelegate { promotion ->
                    if (promotion.openInApp) {
                        hostActivity.openWeb(promotion)
                    } else {
                        hostActivity.openDetail(promotion)
                    }
                })
            }
        }.setErrorHandler {
            // loading promotions failed with an error
        }
    }

    companion object {
        /**
         * An empty bundle is attached so the fragment's arguments are non-null.
         */
        fun newInstance() = PromotionListFragment().apply { arguments = Bundle() }
    }
}
