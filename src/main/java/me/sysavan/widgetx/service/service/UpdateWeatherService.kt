/*
 * Supplies a WeatherUpdater as this service's widget handler.
 */
package me.sysavan.widgetx.service.service

import app.widget.WeatherUpdater
import app.widget.WidgetHandler

class UpdateWeatherService : BaseService() {
    override fun getHandler(): WidgetHandler {
        return WeatherUpdater(this)
    }
}
