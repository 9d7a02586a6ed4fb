/*
 * Runs a WeatherUpdater as the handler of a scheduled job.
 */
package me.sysavan.widgetx.service.jobs

import app.widget.WeatherUpdater
import app.widget.WidgetHandler

class UpdateWeatherJobService : BaseJobService() {
    override fun createHandler(): WidgetHandler {
        return WeatherUpdater(this)
    }
}
