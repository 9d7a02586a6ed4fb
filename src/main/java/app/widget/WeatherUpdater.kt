/*
 * Fetches weather for the saved area code in the background, writes the fields to preferences, and
 * broadcasts a package-scoped weather_changed intent. success runs afterwards whether the task
 * finishes, exits early or hits the error handler.
 */
package app.widget

import android.content.Context
import android.content.Intent
import android.os.BaseBundle
import app.net.ApiClient
import app.prefs.getString
import app.prefs.putInt2
import app.prefs.putLong2
import app.prefs.putString2
import app.util.withPackagePrefix
import async.SimpleAsync

class WeatherUpdater(private val context: Context) : WidgetHandler {
    override fun onCreate() {
        // ignore
    }

    override fun onAttach(context: Context) {
        // ignore
    }

    /**
     * Both values are in milliseconds: 2*60*1000 = 120000 (two minutes) and 120*60*1000 = 7200000
     * (two hours).
     */
    companion object {
        const val SHORT_INTERVAL = 2 * 60 * 1000L

        const val LONG_INTERVAL = 120 * 60 * 1000L
    }

    override fun handleAction(data: BaseBundle, success: () -> Unit) {

        SimpleAsync<Unit>(context) {
            val adcode = getString("weather_adcode", null)

            // Without a saved adcode the task ends at once, with no fetch, no writes and no
            // broadcast.
            if (adcode == null) {
                return@SimpleAsync
            }

            ApiClient().fetchWeather(adcode)?.let { weatherData ->
                putString2("weather_name", weatherData.weather ?: "unknown")
                putString2("weather_humidity", weatherData.humidity ?: "unknown")
                putString2("weather_windpower", weatherData.windpower ?: "unknown")
                putString2("weather_winddirection", weatherData.winddirection ?: "unknown")
                putInt2("weather_temperature", weatherData.temperature?.toInt() ?: -1)
                putLong2("weather_update_time", System.currentTimeMillis())

                // The broadcast is sent only after all six preference writes, so receivers read
                // the new values.
                val wIntent = Intent("weather_changed".withPackagePrefix(context))
                // setPackage restricts delivery to receivers in this app's own package.
                wIntent.setPackage(context.packageName)
                context.sendBroadcast(wIntent)

            }

        }.postResultSafely {
            success.invoke()
        }.setErrorHandler {
            success.invoke()
        }
    }
}
