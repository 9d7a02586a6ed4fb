/*
 * Runs the base service lifecycle with a ProStatusHandler built for this service.
 */
package me.sysavan.widgetx.service.service

import app.widget.ProStatusHandler
import app.widget.WidgetHandler

class PlayService : BaseService() {

    private val handler = ProStatusHandler(this)

    override fun getHandler(): WidgetHandler {
        return handler
    }
}
