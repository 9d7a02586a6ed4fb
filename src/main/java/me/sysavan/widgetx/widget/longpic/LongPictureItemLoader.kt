package me.sysavan.widgetx.widget.longpic

import app.entity.ImageWidgetEntity
import app.widget3.WidgetStore

/**
 * Deletes the widget row; builds a fresh WidgetStore each time it is invoked.
 */
class LongPictureItemLoader(private val widgetId: Int) : () -> ImageWidgetEntity? {
    override fun invoke(): ImageWidgetEntity? {
        return WidgetStore().deleteImageWidget(widgetId)
    }
}
