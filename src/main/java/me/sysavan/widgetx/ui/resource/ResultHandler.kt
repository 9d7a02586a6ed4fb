/*
 * Passes an action result, which may be null, unchanged to the fragment, which decides how to
 * handle it.
 */
package me.sysavan.widgetx.ui.resource

import app.entity.WidgetAction

/**
 * 结果处理器类
 */
class ResultHandler(
    private val fragment: ResourceFragment
) : Function1<WidgetAction?, Unit> {
    override fun invoke(result: WidgetAction?) {
        fragment.handleActionResult(result)
    }
}
