/*
 * Does the same work as the download callback: each call saves the held action through a new
 * ActionDao.
 */
package me.sysavan.widgetx.ui.resource

import app.widget3.ActionDao
import app.entity.WidgetAction

class RetryAction(
    private val action: WidgetAction
) : Function0<Unit> {
    override fun invoke() {
        startDownload()
    }

    private fun startDownload() {
        ActionDao().saveAction(action)
    }
}
