/*
 * Tests the weather location setting and the weather update job. The settings screen is opened and
 * its nested fragments searched to reach the location dialog, and then a province and a city are
 * tapped. The pending UpdateWeatherJobService is run by hand, and the test checks the preferences,
 * the server request log, the weather_changed broadcast and the texts recorded by the DrawnTexts
 * shadow. runWeatherJob cancels the job before running it, so scheduling checks made later see
 * only new jobs.
 */
package me.sysavan.widgetx.weather

import android.app.Application
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Intent
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.preference.Preference
import androidx.recyclerview.widget.RecyclerView
import app.prefs.getInt
import app.prefs.getLong
import app.prefs.getString
import app.prefs.putLong2
import app.prefs.putString2
import me.sysavan.widgetx.R
import me.sysavan.widgetx.net.ServerTesting
import me.sysavan.widgetx.net.ServerTesting.context
import me.sysavan.widgetx.net.ServerTesting.settle
import me.sysavan.widgetx.net.DrawnTexts
import me.sysavan.widgetx.service.jobs.UpdateWeatherJobService
import me.sysavan.widgetx.ui.common.CommonActivity
import me.sysavan.widgetx.ui.common.fragments.SelectLocationDialogFragment
import me.sysavan.widgetx.ui.drawer.SettingsFragment
import app.util.WeatherUpdateScheduler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.server.StubServer

/** Choosing the weather location in the settings, the scheduled weather update and the weather variables. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DrawnTexts::class])
class WeatherTest {
    private lateinit var server: StubServer
    private val scheduler get() = context.getSystemService(JobScheduler::class.java)
    /**
     * The action the app broadcasts when the weather has changed.
     */
    private val weatherChanged get() = "${context.packageName}.weather_changed"

    @Before
    fun setUp() {
        server = ServerTesting.server()
        // DrawnTexts records drawn texts across tests, so the record is emptied before each one.
        DrawnTexts.texts.clear()
    }

    /**
     * Depth first, parent before children, because the settings and the dialog sit inside child
     * fragment managers.
     */
    private fun all(fm: FragmentManager): List<Fragment> = fm.fragments.flatMap { listOf(it) + all(it.childFragmentManager) }

    /** Taps the row with the name in the dialog's horizontal list, scrolling to it. */
    private fun RecyclerView.tap(name: String) {
        val width = View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY)
        val height = View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY)
        for (position in 0 until adapter!!.itemCount) {
            // The list only binds rows it has laid out, so each position is scrolled to and laid
            // out at 1080 × 200 before its holder is read; positions still unbound are skipped.
            scrollToPosition(position)
            measure(width, height)
            layout(0, 0, 1080, 200)
            val row = findViewHolderForAdapterPosition(position)?.itemView ?: continue
            if (row.findViewById<TextView>(R.id.tv_name).text == name) {
                row.performClick()
                return
            }
        }
        error("no $name in the list")
    }

    /** Runs the pending weather job as the system would, and lets it finish. */
    private fun runWeatherJob() {
        val job = scheduler.allPendingJobs.single { it.service.className == UpdateWeatherJobService::class.java.name }
        // Cancelling the job leaves the scheduler empty, which the later check for no pending jobs
        // relies on.
        scheduler.cancel(job.id)
        val service = Robolectric.buildService(UpdateWeatherJobService::class.java).create().get()
        // onStartJob returns true when its work goes on in the background, and settle waits for
        // that work.
        assertTrue(service.onStartJob(JobParameters(null, null, job.id, job.extras, null, null, 0,
            false, false, false, null, null, null)))
        settle()
        assertTrue(shadowOf(service).isJobFinished)
    }

    @Test
    fun choosingACityStoresItsAdcodeAndTheUpdateShowsItsWeatherOnAWidget() {
        // Widget 81 draws the {w_temp} variable; clearing the record afterwards means only redraws
        // after the update are counted.
        ServerTesting.elementWidgetShowing(81, "{w_temp}", "w_temp")
        DrawnTexts.texts.clear()

        val settings = Robolectric.buildActivity(CommonActivity::class.java,
            Intent(context, CommonActivity::class.java).putExtra(CommonActivity.TAG_NAME, "SettingsParentFragment")).setup().get()
        settle()
        val prefs = all(settings.supportFragmentManager).filterIsInstance<SettingsFragment>().single()
        prefs.findPreference<Preference>("edit_location")!!.performClick()
        settle()
        val dialog = all(settings.supportFragmentManager).filterIsInstance<SelectLocationDialogFragment>().single()
        val list = dialog.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        // A province tap makes the dialog load its cities from the server, so the list is polled
        // until it shows the two cities.
        list.tap("广东省")
        ServerTesting.waitFor("the cities") { list.adapter!!.itemCount == 2 }
        list.tap("深圳市")
        settle()
        // The adcode is stored as soon as the city is tapped.
        assertEquals("440300", getString("weather_adcode", null))
        val toolbar = dialog.requireView().findViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        // The toolbar's first ImageButton is its navigation button, and tapping it closes the
        // dialog and updates the summary to "province, city".
        settle()
        assertEquals("广东省, 深圳市", prefs.findPreference<Preference>("edit_location")!!.summary.toString())

        // The job reads the stored adcode, fetches the weather and saves each field as a
        // preference.
        runWeatherJob()
        assertEquals("多云", getString("weather_name", null))
        assertEquals(31, getInt("weather_temperature", -1))
        assertEquals("东南", getString("weather_winddirection", null))
        assertEquals("75", getString("weather_humidity", null))
        assertTrue(server.requestLog().any { it == "GET v3/weather/weatherInfo" })
        assertTrue(shadowOf(context as Application).broadcastIntents.any { it.action == weatherChanged })
        // The widget is redrawn once, with {w_temp} replaced by the temperature 31.
        assertEquals(listOf("31"), DrawnTexts.texts)
    }

    @Test
    fun failedUpdateKeepsTheLastValues() {
        putString2("weather_adcode", "440300")
        WeatherUpdateScheduler.scheduleUpdate(context, true)
        // The first run stores the values and weather_update_time.
        runWeatherJob()
        val updated = getLong("weather_update_time", -1)
        // a forced update within two minutes of the last one is not scheduled
        WeatherUpdateScheduler.scheduleUpdate(context, true)
        // Empty only because runWeatherJob cancelled the previous job.
        assertTrue(scheduler.allPendingJobs.isEmpty())

        // These new values are set, but every weather request then fails with 500, so none of them
        // may be stored.
        server.setWeather("440300", "雷阵雨", "22", "北", "5", "95")
        server.failRequestsWithStatus("v3/weather", 500)
        // ten minutes later
        putLong2("weather_update_time", updated - 10 * 60_000)
        WeatherUpdateScheduler.scheduleUpdate(context, true)
        runWeatherJob()
        assertEquals("多云", getString("weather_name", null))
        assertEquals(31, getInt("weather_temperature", -1))
        assertEquals("75", getString("weather_humidity", null))
        // Only the first run broadcast a change, and the failed run sends none.
        assertEquals(1, shadowOf(context as Application).broadcastIntents.count { it.action == weatherChanged })
    }
}
