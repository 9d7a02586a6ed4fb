/*
 * Loads one promotion by id, sets its status to 20 and deletes it before returning it, giving null
 * when no row matches.
 */
package me.sysavan.widgetx.ui.drawer.promotion

import app.widget3.PromotionDao
import app.entity.Promotion

class PromotionLoader(private val promotionId: Long) : () -> Promotion?{
    override fun invoke(): Promotion? {
        val dao = PromotionDao()
        val promotion = dao.getPromotionById(promotionId) ?: return null
        promotion.status = 20
        dao.deletePromotion(promotion)
        return promotion
    }
}
