/*
 * Loads the active promotions, deletes those with status 0, and keeps the ones that pass
 * VersionChecker.checkVersion. Exactly one result is opened directly, either as an in-app web page
 * or as its detail screen, while any other count, zero included, shows the list. Each screen is a
 * fragment swapped into fragment_container without a back stack. The fragments report back presses
 * to onFragmentBack, which uses listMode to choose between returning to the list and finishing.
 */
package me.sysavan.widgetx.ui.drawer.promotion

import android.os.Bundle
import async.SimpleAsync
import app.widget3.PromotionDao
import app.entity.Promotion
import me.sysavan.base.BaseActivity
import me.sysavan.widgetx.R
import app.util.OrientationHelper
import app.util.VersionChecker
import app.util.showToastText
import kotlin.reflect.KClass

class PromotionActivity : BaseActivity() {

    /**
     * True only when the list is the landing screen, so backing out of a detail or web screen
     * returns to it.
     */
    private var listMode = false

    /**
     * 检查是否有活动，如果有，则打开
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        OrientationHelper.lockPortrait(this)
        setContentView(R.layout.activity_contrainer)
        SimpleAsync<List<Promotion>>(this) {
            val dao = PromotionDao()
            val promotions = dao.getActivePromotions()
            val timeoutPromotions = promotions.filter { it.status == 0 }
            if (timeoutPromotions.isNotEmpty()) {
                // Timed-out entries get status 10 before deletion. They remain in promotions, so
                // they still pass through the version filter below.
                timeoutPromotions.forEach {
                    it.status = 10
                }
                dao.deletePromotions(timeoutPromotions)
            }
            promotions.filter {
                VersionChecker.checkVersion(it, this)
            }
        }.postResultSafely {
            // With exactly one promotion, openInApp selects the in-app web fragment; otherwise its
            // detail screen is shown.
            if (it.size == 1) {
                listMode = false
                if (it.first().openInApp) {
                    openWeb(it.first())
                } else {
                    openDetail(it.first())
                }
            } else {
                listMode = true
                showList()
            }
        }.setErrorHandler {
            showToastText(this, getString(R.string.unknown_error))
        }
    }

    /**
     * 触发返回事件逻辑
     * @param stopPoint 若PromotionListFragment按了返回，则直接结束页面
     *                   若PromotionDetailFragment按了返回，则：
     *                      若没有列表展示，则直接结束页面
     *                      若有列表展示，则返回列表展示
     *                   若PromotionWebFragment按了返回，则相当于单个的PromotionDetailFragment，同上
     */
    fun onFragmentBack(stopPoint: KClass<*>) {
        // Back from the list always finishes. Back from a detail or web screen returns to the list
        // only when the activity started in list mode.
        if (stopPoint == PromotionListFragment::class) {
            finish()
            return
        }
        if (listMode) {
            showList()
        } else {
            finish()
        }
    }

    /**
     * 打开活动详情
     */
    fun openDetail(promotion: Promotion) {
        // A promotion without an id opens nothing and leaves the container empty.
        val id = promotion.id ?: return
        val fragment = PromotionDetailFragment.newInstance(id)
        // commitAllowingStateLoss lets the swap run even after state has been saved, with the risk
        // that the swap is lost on restore.
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment, "PromotionDetailFragment")
            .commitAllowingStateLoss()
    }

    /**
     * 显示列表展示
     */
    fun showList() {
        val fragment = PromotionListFragment.newInstance()
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment, "PromotionListFragment")
            .commitAllowingStateLoss()
    }

    /**
     * 在应用内打开活动网址
     */
    fun openWeb(promotion: Promotion) {
        val fragment = PromotionWebFragment.newInstance(promotion.url)
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment, "PromotionWebFragment")
            .commitAllowingStateLoss()
    }
}
