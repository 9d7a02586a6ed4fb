/*
 * Reads the entity's id and returns early when it is null; the id is not used further.
 */
package me.sysavan.widgetx.widget.carousel

import app.entity.CarouselWidgetEntity

object WidgetIdChecker : (CarouselWidgetEntity) -> Unit {
    override fun invoke(it: CarouselWidgetEntity) {
        // 只读取记录的id，不做其他处理
        val appWidgetId = it.id ?: return
    }

}
