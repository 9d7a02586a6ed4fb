/*
 * Binds BaseJobService to TextOriginHandler, so each job builds a new handler constructed with
 * this service.
 */
package me.sysavan.widgetx.service.jobs

import app.widget.TextOriginHandler
import app.widget.WidgetHandler

class TextOriginLoaderJobService : BaseJobService() {
    /**
     * Job entry point of TextOriginLoader.scheduleLoad; the same TextOriginHandler work as
     * TextOriginLoaderService.
     */
    override fun createHandler(): WidgetHandler {
        return TextOriginHandler(this)
    }
}
