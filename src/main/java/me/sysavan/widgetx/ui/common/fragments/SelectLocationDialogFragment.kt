/*
 * Runs a bottom-sheet picker that walks down a region hierarchy one level per tap, starting from a
 * fixed list of top-level regions sorted by pinyin. Each tap saves the chosen name and adcode to
 * preferences. It then loads that region's children from an in-memory cache keyed by parent name,
 * and on a miss it fetches from the network and caches the whole returned subtree. Closing the
 * sheet notifies the parent fragment once an adcode has been saved.
 */
package me.sysavan.widgetx.ui.common.fragments

import android.os.Bundle
import android.view.View
import app.adapter.AddressAdapter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.layout.LayoutManagers
import me.sysavan.base.adapter.RecyclerAdapter
import me.sysavan.widgetx.R
import me.sysavan.widgetx.WidgetXApplication
import me.sysavan.widgetx.databinding.DialogFragmentSelectLocationBinding
import me.sysavan.widgetx.ui.common.CommonActivity
import app.model.DistrictResult
import app.model.RegionCode
import com.github.promeg.pinyinhelper.Pinyin
import app.net.ApiClient
import app.prefs.getString
import app.prefs.putString2 as putString

class SelectLocationDialogFragment : BaseBottomSheetFragment<CommonActivity, DialogFragmentSelectLocationBinding>() {

    companion object {
        fun newInstance(): SelectLocationDialogFragment {
            return SelectLocationDialogFragment().apply {
                arguments = Bundle()
            }
        }
    }

    /**
     * Depth of the list now shown: 0 for the top level, raised by one each time a tap loads a
     * non-empty child list, and reset to 0 by tapping the province label.
     */
    private var level = 0

    // The empty key holds the top level (provinces)
    private val subDistrictCache = HashMap<String, List<RegionCode>>().apply {
        // Lists are keyed by the parent region's name, so two regions with the same name share one
        // entry, and the one cached later wins.
        put("", getProvinces())
    }

    private val adapter = RecyclerAdapter().apply {
        register(AddressAdapter { onAddressClick(it) })
    }

    override fun onInitialize(savedInstanceState: Bundle?) {
        binding.toolbar.setNavigationOnClickListener(::onNavigationClick)
        binding.recyclerView.adapter = adapter
        binding.recyclerView.layoutManager = LayoutManagers.newHorizontalLinear(requireContext())
        adapter.setModels(getTopLevelDistricts())
        binding.tvProvince.setOnClickListener(::onResetClick)
        //点击其他区域不让退出
        isCancelable = false
    }

    private fun onNavigationClick(view: View) {
        // The parent is asked to refresh only once some tap has stored an adcode; the sheet closes
        // either way.
        if (getString("weather_adcode", null) != null) {
            getCallback().onLocationChosen()
        }
        dismissAllowingStateLoss()
    }

    private fun onResetClick(view: View) {
        // Resets only the lower labels and the level; the province label and the saved preferences
        // keep the last choice.
        adapter.setModels(getTopLevelDistricts())
        binding.tvCity.text = null
        binding.tvDistrict.text = null
        binding.tvStreet.text = null
        level = 0
    }

    fun getCallback(): Callback {
        val p = parentFragment
        // The sheet must be shown as a child of a fragment that implements Callback; otherwise
        // this throws.
        if (p !is Callback) {
            throw RuntimeException()
        }
        return p
    }

    interface Callback {
        fun onLocationChosen()
    }

    fun getProvinces(): List<RegionCode> {
        return listOf(
            RegionCode("河北省", "130000"),
            RegionCode("山西省", "140000"),
            RegionCode("辽宁省", "210000"),
            RegionCode("吉林省", "220000"),
            RegionCode("黑龙江省", "230000"),
            RegionCode("江苏省", "320000"),
            RegionCode("浙江省", "330000"),
            RegionCode("安徽省", "340000"),
            RegionCode("福建省", "350000"),
            RegionCode("江西省", "360000"),
            RegionCode("山东省", "370000"),
            RegionCode("河南省", "410000"),
            RegionCode("湖北省", "420000"),
            RegionCode("湖南省", "430000"),
            RegionCode("广东省", "440000"),
            RegionCode("海南省", "460000"),
            RegionCode("四川省", "510000"),
            RegionCode("贵州省", "520000"),
            RegionCode("云南省", "530000"),
            RegionCode("陕西省", "610000"),
            RegionCode("甘肃省", "620000"),
            RegionCode("青海省", "630000"),
            RegionCode("台湾省", "710000"),
            RegionCode("内蒙古自治区", "150000"),
            RegionCode("广西壮族自治区", "450000"),
            RegionCode("西藏自治区", "540000"),
            RegionCode("宁夏回族自治区", "640000"),
            RegionCode("新疆维吾尔自治区", "650000"),
            RegionCode("北京市", "110000"),
            RegionCode("天津市", "120000"),
            RegionCode("上海市", "310000"),
            RegionCode("重庆市", "500000"),
            RegionCode("香港特别行政区", "810000"),
            RegionCode("澳门特别行政区", "820000")
        )
    }

    fun getTopLevelDistricts(): List<RegionCode> {
        if (requireContext().applicationContext is WidgetXApplication) {
            (requireContext().applicationContext as WidgetXApplication).ensureInitialized()
        }
        // Builds a new sorted list on each call, so the cached order is left unchanged.
        return subDistrictCache[""]?.sortedBy { Pinyin.toPinyin(it.name, "") }
            ?: emptyList()
    }

    /**
     * Walks the subtree depth first and stores each node's children under that node's name. A node
     * whose districts is null ends the walk and gets no entry, so tapping it later starts a new
     * fetch.
     */
    private fun cacheDistrictTree(root: DistrictResult.District) {
        val children = root.districts ?: return
        val name = root.name
        subDistrictCache.put(name, children.map { RegionCode(it.name, it.adcode) })
        for (child in children) {
            cacheDistrictTree(child)
        }
    }

    private suspend fun getSubDistricts(districtName: String): List<RegionCode>? = withContext(Dispatchers.IO) {
        // After one province is fetched, taps on its cities and their districts are served from
        // the entries that fetch stored.
        if (subDistrictCache.containsKey(districtName)) {
            return@withContext subDistrictCache[districtName]
        }
        val response = ApiClient().fetchDistrict(districtName) ?: return@withContext null
        val root = response.districts?.firstOrNull() ?: return@withContext null
        cacheDistrictTree(root)
        // Reads by the requested name, so if the first returned district has a different name,
        // this gives null and the tap loads nothing.
        subDistrictCache[districtName]
    }

    private fun onAddressClick(regionCode: RegionCode) {
        // A top-level choice also writes its own name as the saved city, so the city key is set
        // even if the user stops here.
        if (level == 0) {
            putString("weather_province", regionCode.name)
            putString("weather_city", regionCode.name)
            binding.tvProvince.text = regionCode.name
        } else {
            putString("weather_city", regionCode.name)
            // Levels above 3 update no label but still overwrite the saved city and adcode.
            when (level) {
                1 -> binding.tvCity.text = regionCode.name
                2 -> binding.tvDistrict.text = regionCode.name
                3 -> binding.tvStreet.text = regionCode.name
            }
        }
        putString("weather_adcode", regionCode.adcode)
        GlobalScope.launch(Dispatchers.Main) {
            val regions = getSubDistricts(regionCode.name) ?: return@launch
            // Stops if the fragment was detached while the lookup ran.
            if (context == null) {
                return@launch
            }
            // An empty result keeps the current list and level, so later taps at the bottom level
            // keep replacing the saved city and adcode.
            if (regions.isNotEmpty()) {
                adapter.setModels(regions.sortedBy { Pinyin.toPinyin(it.name, "") })
                level += 1
            }
        }
    }

    override fun getLayoutId() = R.layout.dialog_fragment_select_location

}
