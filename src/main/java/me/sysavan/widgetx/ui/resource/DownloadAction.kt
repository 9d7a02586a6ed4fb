/*
 * Wraps one WidgetAction as a no-argument callback; each call saves that action through a new
 * ActionDao.
 */
package me.sysavan.widgetx.ui.resource

import app.widget3.ActionDao
import app.entity.WidgetAction

class DownloadAction(
    private val action: WidgetAction
) : Function0<Unit> {
    override fun invoke() {
        startDownload()
    }

    private fun startDownload() {
        ActionDao().saveAction(action)
    }
}
