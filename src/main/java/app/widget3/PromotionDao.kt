/*
 * Keeps stored promotions in step with an incoming list and reads or writes them, using one
 * database scope per call. Syncing matches incoming items to stored ones by code. New codes are
 * inserted with status 0. Known codes take the stored id and status and are then updated, so the
 * locally kept status survives a sync while the other fields come from the incoming item.
 */
package app.widget3

import app.entity.Promotion
import me.sysavan.widgetx.data.db.WidgetXDatabase
import app.db.build
import app.db.DatabaseScope

class PromotionDao {

    /**
     * 同步
     */
    fun syncPromotions(promotions: List<Promotion>) {
        // An empty list does nothing and opens no database scope.
        if (promotions.isNotEmpty()) {
            DatabaseScope(
                build(WidgetXDatabase)
            ).use { scope ->
                val promotionDao = scope.database.promotionDao()
                // If two stored rows share a code, associateBy keeps the last one, so the update
                // targets that row's id.
                val map = promotionDao.getAllPromotions().associateBy { it.code }
                val list = ArrayList<Promotion>()
                val updatePromotions = ArrayList<Promotion>()
                promotions.forEach {
                    val promotion = map[it.code]
                    if (promotion == null) {
                        it.status = 0
                        list.add(it)
                    } else {
                        it.id = promotion.id
                        it.status = promotion.status
                        updatePromotions.add(it)
                    }
                }
                if (list.isNotEmpty()) {
                    promotionDao.insertPromotions(list)
                }
                if (updatePromotions.isNotEmpty()) {
                    promotionDao.updatePromotions(updatePromotions)
                }
            }
        }
    }

    /**
     * 根据ID获取功能
     */
    fun getPromotionById(promotionId: Long): Promotion? {
        return DatabaseScope(
            build(WidgetXDatabase)
        ).use { scope ->
            scope.database.promotionDao().getPromotionById(promotionId)
        }
    }

    /**
     * 获取当前可用的功能
     */
    fun getActivePromotions(): List<Promotion> {
        // The current time in epoch milliseconds is read on every call and passed to the query.
        return DatabaseScope(
            build(WidgetXDatabase)
        ).use { scope ->
            scope.database.promotionDao().getActivePromotions(System.currentTimeMillis())
        }
    }

    fun deletePromotion(promotion: Promotion) {
        DatabaseScope(
            build(WidgetXDatabase)
        ).use { scope ->
            scope.database.promotionDao().updatePromotion(promotion)
        }
    }

    fun deletePromotions(promotions: List<Promotion>) {
        DatabaseScope(
            build(WidgetXDatabase)
        ).use { scope ->
            scope.database.promotionDao().updatePromotions(promotions)
        }
    }

}
