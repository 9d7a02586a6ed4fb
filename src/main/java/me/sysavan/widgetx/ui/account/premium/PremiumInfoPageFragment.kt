/*
 * Shows one card of the premium feature carousel, picking its icon, title and detail text from
 * three parallel resource arrays by the index stored in its arguments. createWithIndex must be
 * used to create it, since setupViews reads the index from requireArguments.
 */
package me.sysavan.widgetx.ui.account.premium

import android.os.Bundle
import me.sysavan.base.BaseFragment
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.FragmentPremiumInfoPageBinding
import me.sysavan.widgetx.ui.common.CommonActivity

class PremiumInfoPageFragment : BaseFragment<CommonActivity, FragmentPremiumInfoPageBinding>() {
    companion object {
        fun getIconResIds(): Array<Int> = ICON_RES_IDS
        fun getTitleResIds(): Array<Int> = TITLE_RES_IDS
        fun getDetailResIds(): Array<Int> = DETAIL_RES_IDS

        /**
         * All three arrays must stay the same length and order, because one position indexes each
         * of them.
         */
        private val ICON_RES_IDS = arrayOf(
            R.drawable.element,
            R.drawable.cloud_res,
            R.drawable.pro_import,
            R.drawable.text_source,
            R.drawable.carousel,
            R.drawable.block
        )


        private val TITLE_RES_IDS = arrayOf(
            R.string.feature_element_widget,
            R.string.feature_cloud_res,
            R.string.feature_template,
            R.string.feature_text_origin,
            R.string.feature_carousel_widget,
            R.string.feature_block_widget
        )

        private val DETAIL_RES_IDS = arrayOf(
            R.string.feature_details_element_widget,
            R.string.feature_details_cloud_res,
            R.string.feature_details_template,
            R.string.feature_details_text_origin,
            R.string.feature_details_carousel_widget,
            R.string.feature_details_block_widget
        )


        private const val ARG_INDEX = "index"

        fun createWithIndex(index: Int): PremiumInfoPageFragment =
            PremiumInfoPageFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_INDEX, index)
                }
            }
    }


    override fun setupViews(savedInstanceState: Bundle?) {
        val index = requireArguments().getInt(ARG_INDEX)
        // Indexes above the last entry are clamped, so index 7 shows entry 5; negative indexes are
        // not clamped.
        val posi = index.coerceAtMost(getTitleResIds().size - 1)
        binding.cardTitle.setText(getTitleResIds()[posi])
        binding.cardDesc.setText(getDetailResIds()[posi])
        binding.icon.setImageResource(getIconResIds()[posi])
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_premium_info_page
    }
}
