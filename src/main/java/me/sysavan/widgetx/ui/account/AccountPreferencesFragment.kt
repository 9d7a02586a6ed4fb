/*
 * Shows the account menu as a preference list loaded from an XML resource, and sends every tapped
 * entry through one click handler that opens a screen and logs an analytics event. A promotion
 * entry with a badge is built in code. onViewCreated starts PromotionLoader in the background, and
 * its result replaces any earlier promotion entry. A failed load goes to
 * PromotionLoadFailureCallback instead.
 */
package me.sysavan.widgetx.ui.account

import app.analytics.UmengAnalytics as AnalyticsTracker
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.core.content.res.ResourcesCompat
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.contains
import async.SimpleAsync
import me.sysavan.widgetx.R
import me.sysavan.widgetx.ui.common.CommonActivity
import me.sysavan.widgetx.ui.common.fragments.GuideVideoFragment
import me.sysavan.widgetx.ui.drawer.SettingsParentFragment
import me.sysavan.widgetx.ui.drawer.promotion.PromotionActivity
import app.prefs.getLong
import app.prefs.putBoolean2
import app.util.withPackagePrefix

class AccountPreferencesFragment : PreferenceFragmentCompat(),
    Preference.OnPreferenceClickListener {

    private var redPoint: RedPointPreference? = null

    /**
     * Each listed key gets this fragment as its listener, and the safe call skips a key missing
     * from the XML. The promotion entry is not among them; it gets its listener when
     * loadPromotions creates it.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.preference_account)

        // 会员中心
        findPreference<Preference>("pref_pro")
            ?.onPreferenceClickListener = this

        // 使用调整精灵
        findPreference<Preference>("pref_adjust")
            ?.onPreferenceClickListener = this

        // 观看官方教程
        findPreference<Preference>("pref_video")
            ?.onPreferenceClickListener = this

        // 用户反馈
        findPreference<Preference>("pref_feedback")
            ?.onPreferenceClickListener = this


        // 设置
        findPreference<Preference>("pref_settings")
            ?.onPreferenceClickListener = this

        // 关于
        findPreference<Preference>("pref_about")
            ?.onPreferenceClickListener = this

        // 访问论坛
        findPreference<Preference>("pref_forum")
            ?.onPreferenceClickListener = this

    }

    /**
     * Each branch opens its target first and then logs an event labelled label_drawer, except the
     * forum branch, which logs nothing. Returning true marks every click as handled, including
     * keys with no branch.
     */
    override fun onPreferenceClick(preference: Preference): Boolean {
        val context = requireContext()
        when (preference.key) {
            "pref_promotion" -> {
                openPromotion()
                AnalyticsTracker.instance.trackEvent(
                    context,
                    "menu_promotion",
                    "label_drawer"
                )
            }

            "pref_pro" -> {
                val parent = parentFragment
                // The premium page opens only when this fragment sits inside an AccountFragment,
                // but the event below is logged either way.
                if (parent is AccountFragment) {
                    parent.openPremiumPage()
                }

                AnalyticsTracker.instance.trackEvent(
                    context,
                    "menu_premium",
                    "label_drawer"
                )
            }

            "pref_adjust" -> {
                enterAdjustMode()

                // 统计
                AnalyticsTracker.instance.trackEvent(
                    context,
                    "menu_adjust",
                    "label_drawer"
                )
            }

            "pref_video" -> {
                GuideVideoFragment.startInFragment(this)

                // 统计
                AnalyticsTracker.instance.trackEvent(
                    context,
                    "menu_video",
                    "label_drawer"
                )
            }

            "pref_feedback" -> {
                CommonActivity.startFromFragment(this, "FeedbackFragment")

                // 统计
                AnalyticsTracker.instance.trackEvent(
                    context,
                    "menu_feedback",
                    "label_drawer"
                )
            }

            "pref_settings" -> {
                SettingsParentFragment.showSettingsIn(this)

                // 统计
                AnalyticsTracker.instance.trackEvent(
                    context,
                    "menu_settings",
                    "label_drawer"
                )
            }
            "pref_about" -> {
                CommonActivity.startFromFragment(this, "AboutFragment")
                // 统计
                AnalyticsTracker.instance.trackEvent(
                    context,
                    "menu_about",
                    "label_drawer"
                )
            }
            "pref_forum" -> {
                try {
                    val intent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://forum.example/")
                    )
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                } catch (e: Exception) {
                    // 没有可以打开链接的应用时忽略
                }
            }
        }
        return true
    }

    /**
     * The flag is written before the context check, so it is set even when the fragment has
     * already detached; only the broadcast and the screen change need a context.
     */
    private fun enterAdjustMode() {
        "adjust_mode".putBoolean2(true)

        val context = context ?: return
        // The action is adjust_mode with the package prefix, and setPackage limits delivery to
        // receivers inside this app.
        val adjustModeEntered: String = "adjust_mode".withPackagePrefix(context)

        context.sendBroadcast(Intent(adjustModeEntered).apply {
            setPackage(context.packageName)
        })
        CommonActivity.startFromFragment(this, "AdjustWidgetModeFragment")
    }

    /**
     * Promotions load here, so each newly created view reads the cache again and may refresh it;
     * setDivider(null) hides the list dividers.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadPromotions()
        setDivider(null)
    }

    private fun openPromotion() {
        startActivity(Intent(requireContext(), PromotionActivity::class.java))
    }

    /**
     * 从缓存加载并异步从网络更新营销活动。
     */
    private fun loadPromotions() {
        // now is taken once and passed to both the loader and the failure callback, so either path
        // stores the same stamp. A missing stamp reads as 0, so the first load always counts as
        // stale and goes to the network.
        val now = System.currentTimeMillis()
        val cacheSyncTimestamp = "promotion_timestamp".getLong(0)
        val hostContext = context ?: return
        // 先从缓存加载，然后根据时间戳异步从服务器刷新
        SimpleAsync(hostContext, PromotionLoader(now, cacheSyncTimestamp))
            .postResultSafely { promotions ->
                if (context == null) return@postResultSafely

                // 清除可能存在的缓存红点
                val oldRedPoint: Preference? = preferenceScreen.findPreference(KEY_PROMOTION)
                // Removing the earlier entry first keeps a repeated load, such as after the view
                // is recreated, from showing two promotion entries.
                if (oldRedPoint != null) {
                    preferenceScreen.removePreference(oldRedPoint)
                }

                // 获取新的营销活动数据
                val newActivatedPromotions = promotions.filter { it.status == 0 }
                // The badge counts only promotions with status 0, while the entry appears whenever
                // the list is non-empty: three promotions, none with status 0, give an entry with
                // badge 0.
                if (promotions.isEmpty()) return@postResultSafely

                RedPointPreference(hostContext).apply {
                    key = KEY_PROMOTION
                    title = getString(R.string.promotion)
                    badgeCount = newActivatedPromotions.size
                    // Order 70 places the entry among the XML entries by their order values.
                    order = 70
                    icon = ResourcesCompat.getDrawable(
                        resources,
                        R.drawable.ic_local_activity_white_24dp,
                        null
                    )
                    widgetLayoutResource = R.layout.layout_red_point
                    layoutResource = R.layout.preference

                    // Taps on the entry reach the pref_promotion branch of onPreferenceClick
                    // through its key.
                    onPreferenceClickListener = this@AccountPreferencesFragment

                    if (!preferenceScreen.contains(this)) {
                        preferenceScreen.addPreference(this)
                    }
                }
            }
            .setErrorHandler(PromotionLoadFailureCallback(now))
    }

    /**
     * Shared by the code that removes and adds the promotion entry and by the click handler.
     */
    companion object {
        /**
         * 营销红点
         */
        const val KEY_PROMOTION = "pref_promotion"
    }
}
