/*
 * Discards a possibly null widget entity result, because invoke forwards to the no-op onResult.
 */
package me.sysavan.widgetx.widget.longpic

import app.entity.ImageWidgetEntity

object IgnoreResultConsumer : (ImageWidgetEntity?) -> Unit {
    override fun invoke(p1: ImageWidgetEntity?) {
        onResult(p1)
    }

    fun onResult(result: ImageWidgetEntity?) = Unit
}
