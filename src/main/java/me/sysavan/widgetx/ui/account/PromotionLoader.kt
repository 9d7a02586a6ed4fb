/*
 * Supplies the background work for loadPromotions. It syncs the promotion cache from the network
 * only when the stored stamp is more than one day older than now, and it always returns the active
 * promotions from local storage. For example, a stamp 25 hours old triggers a sync, and one 23
 * hours old does not.
 */
package me.sysavan.widgetx.ui.account

import app.entity.Promotion
import java.util.concurrent.TimeUnit
import app.net.ApiManager
import app.prefs.putLong2
import app.widget3.PromotionDao

class PromotionLoader(
    private val now: Long,
    private val cacheSyncTimestamp: Long
) : () -> List<Promotion> {

    override fun invoke(): List<Promotion> {
        val promotionDao = PromotionDao()
        if (now - cacheSyncTimestamp > TimeUnit.DAYS.toMillis(1)) {
            val promotions = ApiManager.getPromotions()
            // 从网络获取到的营销活动数据和本地缓存同步
            promotionDao.syncPromotions(promotions)
            "promotion_timestamp".putLong2(now)
        }
        // 无论是否刷新，返回的都是本地的数据
        return promotionDao.getActivePromotions()
    }
}
