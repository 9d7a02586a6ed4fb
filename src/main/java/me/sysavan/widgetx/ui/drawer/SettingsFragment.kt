/*
 * Builds the settings screen from the preference_settings XML and links each preference to a value
 * in the app's own preference store. Values are read with getBoolean or getString during setup and
 * written back with putBoolean2 or putString2 from change listeners. The music player list is
 * filled at runtime from the receivers that answer the media button broadcast. The location entry
 * opens SelectLocationDialogFragment, which reports back through onLocationChosen so the summary
 * can be rebuilt and a weather update requested.
 */
package me.sysavan.widgetx.ui.drawer

import android.content.Intent
import android.content.pm.ComponentInfo
import android.content.pm.ResolveInfo
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import me.sysavan.widgetx.R
import me.sysavan.widgetx.ui.common.fragments.SelectLocationDialogFragment
import app.notification.NotificationAccess as NotificationHelper
import app.prefs.getBoolean
import app.prefs.getString
import app.prefs.putBoolean2
import app.prefs.putString2
import app.util.WeatherUpdateScheduler
import app.util.showToast

class SettingsFragment : PreferenceFragmentCompat(), SelectLocationDialogFragment.Callback {

    /**
     * Fills the list with the label and package of each media button receiver and shows the stored
     * player's label as the summary. If the stored package can no longer be resolved, the stored
     * value is cleared and the not-selected label is shown instead.
     */
    private fun setupMusicPackagePreference(pref: ListPreference) {
        val context = requireActivity()
        var selectedPackageLabel: CharSequence? = null
        val selectedPackage = getString("default_music_package", null)
        val packageManager = context.packageManager
        if (selectedPackage == null) {
            selectedPackageLabel = getString(R.string.not_selected)
        } else {
            // getPackageInfo throws when the package is not installed, and !! throws when there is
            // no applicationInfo. Both cases land in the catch below.
            try {
                selectedPackageLabel = packageManager.getPackageInfo(
                    selectedPackage, 0
                ).applicationInfo!!.loadLabel(packageManager)
            } catch (e: Exception) {
                putString2("default_music_package", null)
                selectedPackageLabel = getString(R.string.not_selected)
            }
        }
        val mediaButtonIntent = Intent(Intent.ACTION_MEDIA_BUTTON)
        val receivers = packageManager.queryBroadcastReceivers(mediaButtonIntent, 0)
        val labels = mutableListOf<String>()
        val packageValues = mutableListOf<String>()
        receivers.forEach {
            labels.add(it.loadLabel(packageManager).toString())
            // Only the package is kept, not the receiver class, so an app with two receivers gives
            // two entries with the same value, and indexOf always matches the first of them.
            packageValues.add(it.getComponentInfo().applicationInfo.packageName)
        }
        pref.summary = selectedPackageLabel
        pref.entries = labels.toTypedArray()
        pref.entryValues = packageValues.toTypedArray()
        pref.setDefaultValue(selectedPackage)
        // With nothing stored, toString() gives "null", which is not in the list. indexOf then
        // returns -1, which is coerced to 0, so the first receiver is preselected. With no
        // receiver at all there is nothing to select.
        if (packageValues.isNotEmpty()) {
            pref.setValueIndex(packageValues.indexOf(selectedPackage.toString()).coerceAtLeast(0))
        }
        // Besides storing the chosen package, this clears require_music_package. Returning true
        // lets the ListPreference accept the value. The summary label is found by the package's
        // position and falls back to the first label when the package is not found.
        pref.setOnPreferenceChangeListener { _, newValue ->
            putString2("default_music_package", newValue.toString())
            putBoolean2("require_music_package", false)
            pref.summary = labels[packageValues.indexOf(newValue.toString()).coerceAtLeast(0)]
            true
        }
    }

    /**
     * Takes the first non-null of provider, activity and service info. For results of
     * queryBroadcastReceivers, the receiver's info is carried in activityInfo.
     */
    fun ResolveInfo.getComponentInfo(): ComponentInfo =
        providerInfo ?: activityInfo ?: serviceInfo

    private fun setupEditLocationPreference() {
        val pref = findPreference<Preference>("edit_location")
        if (pref != null) {
            // The summary is replaced only once an adcode has been stored; until then the summary
            // from the XML stays.
            val adcode = getString("weather_adcode", null)
            if (adcode != null) {
                val province = getString("weather_province", "")
                val city = getString("weather_city", "")
                // A province equal to its city shows the name once: Beijing and Beijing give
                // "Beijing", while Guangdong and Shenzhen give "Guangdong, Shenzhen".
                pref.summary = if (province == city) city else "$province, $city"
            }
            pref.setOnPreferenceClickListener {
                SelectLocationDialogFragment.newInstance().show(childFragmentManager, null)
                true
            }
        }
    }

    /**
     * Called by the location dialog after a pick. Rebuilding the entry rereads the newly stored
     * province and city for the summary, and then a weather update is requested.
     */
    override fun onLocationChosen() {
        setupEditLocationPreference()
        refreshWeather()
    }

    /**
     * Requests an update with the flag set to true, then posts the success toast on the main
     * looper after a fixed 1000 ms. The toast does not wait for the update itself. The context is
     * captured first, so the delayed toast does not call requireContext again.
     */
    private fun refreshWeather() {
        val context = requireContext()
        WeatherUpdateScheduler.scheduleUpdate(context, true)
        Handler(Looper.getMainLooper()).postDelayed({
            showToast(context, R.string.update_successful)
        }, 1000L)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.preference_settings)

        // Each switch shows its stored value, with false as the default, and writes every new
        // value back. A change value that is not a Boolean is not stored, but the change is still
        // accepted.
        findPreference<SwitchPreferenceCompat>("foreground_launch")?.apply {
            isChecked = getBoolean("foreground_launch", false)
            onPreferenceChangeListener = Preference.OnPreferenceChangeListener { preference, newValue ->
                putBoolean2("foreground_launch", (newValue as? Boolean) ?: return@OnPreferenceChangeListener true)
                true

            }
        }

        findPreference<SwitchPreferenceCompat>("dont_shown_in_recent_task")?.apply {
            isChecked = getBoolean("dont_shown_in_recent_task", false)
            onPreferenceChangeListener = Preference.OnPreferenceChangeListener { preference, newValue ->
                putBoolean2("dont_shown_in_recent_task", (newValue as? Boolean) ?: return@OnPreferenceChangeListener true)
                true
            }

        }


        // 音乐播放器包名
        findPreference<ListPreference>("default_music_package")?.apply {
            setupMusicPackagePreference(this)
        }

        // 切歌图标
        findPreference<Preference>("music_control_images")?.apply {
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                MusicImageFragment.attachToActivity(this@SettingsFragment)
                true
            }
        }

        // 配置消息通知权限
        findPreference<Preference>("notification_listener_permission")?.apply {
            // Access is checked only here, when the preferences are created. When it is not
            // granted, the summary from the XML is kept.
            if (NotificationHelper.isEnabled(requireContext())) {
                summary = getString(R.string.permission_granted)
            }
            setOnPreferenceClickListener {
                startActivity(NotificationHelper.settingsIntent())
                true
            }
        }

        //音乐播放按钮
        findPreference<SwitchPreferenceCompat>("music_transport_controls_enable")?.apply {
            isChecked = getBoolean("music_transport_controls_enable", false)
        }
        findPreference<SwitchPreferenceCompat>("music_transport_controls_enable")?.apply {
            onPreferenceChangeListener = Preference.OnPreferenceChangeListener { preference, newValue ->
                putBoolean2("music_transport_controls_enable", (newValue as? Boolean) ?: return@OnPreferenceChangeListener true)
                true

            }
        }

        // 强制竖屏
        findPreference<SwitchPreferenceCompat>("force_portrait")?.apply {
            // Unlike the other switches, force_portrait defaults to true when nothing is stored.
            isChecked = getBoolean("force_portrait", true)
            setOnPreferenceChangeListener { _, newValue ->
                putBoolean2("force_portrait", (newValue as? Boolean) ?: return@setOnPreferenceChangeListener true)
                true
            }
        }

        findPreference<Preference>("update_weather")?.apply {
            setOnPreferenceClickListener {
                refreshWeather()
                true
            }
        }
        // Runs last, so the location summary shows the stored province and city when the screen
        // first appears.
        setupEditLocationPreference()
    }
}
