/*
 * Runs a TextOriginHandler as the service handler and also exposes it, typed concretely, through
 * getTextLoader.
 */
package me.sysavan.widgetx.service.service

import app.widget.TextOriginHandler
import app.widget.WidgetHandler

class TextOriginLoaderService : BaseService() {

    private val handler = TextOriginHandler(this)

    fun getTextLoader(): TextOriginHandler {
        return handler
    }

    override fun getHandler(): WidgetHandler {
        return handler
    }
}
