/*
 * Implements each widget variable as a singleton function object from Context to a value, read
 * fresh on every call. Calendar fields come from Calendar.getInstance(), battery values from the
 * sticky battery broadcast, memory from ActivityManager, volume from AudioManager and storage from
 * StatFs on the data directory. Weather values and the battery temperature come from app.prefs.
 * None of them caches or shares state, and callers format each result with its item's format
 * string. Sizes are divided by GB, so memory and storage come back as Float gibibytes; percentages
 * are truncated Ints, with 0 when the total is not positive.
 */
package app.widget.config

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.BatteryManager
import android.os.Environment
import android.os.StatFs
import app.prefs.getInt
import app.prefs.getString
import java.text.DateFormatSymbols
import java.util.Calendar

/*
 * The value getters of the variables in WidgetInfoItems. Each returns the type its item's format
 * expects ("%d" an Int, "%.1f" a Float, "%s" anything).
 */

private const val GB = 1024f * 1024f * 1024f

object YearFormatter : (Context) -> Any {
    override fun invoke(context: Context): Any = Calendar.getInstance().get(Calendar.YEAR)
}

object MonthFormatter : (Context) -> Any {
    /**
     * Calendar.MONTH is zero-based (January is 0), hence the +1: March gives 3.
     */
    override fun invoke(context: Context): Any = Calendar.getInstance().get(Calendar.MONTH) + 1
}

/**
 * The month number without padding, e.g. "3".
 */
object MonthNumberFormatter : (Context) -> Any {
    /**
     * The same number as MonthFormatter, but returned as a String.
     */
    override fun invoke(context: Context): Any = (Calendar.getInstance().get(Calendar.MONTH) + 1).toString()
}

object MonthNameFormatter : (Context) -> Any {
    /**
     * The months array is indexed by the zero-based MONTH directly, so no +1 is applied here;
     * names come from the default locale.
     */
    override fun invoke(context: Context): Any =
        DateFormatSymbols.getInstance().months[Calendar.getInstance().get(Calendar.MONTH)]
}

object DayFormatter : (Context) -> Any {
    override fun invoke(context: Context): Any = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
}

object MinuteFormatter : (Context) -> Any {
    /**
     * MINUTE runs 0 to 59 and is returned unpadded: five past the hour gives 5.
     */
    override fun invoke(context: Context): Any = Calendar.getInstance().get(Calendar.MINUTE)
}

object WeekOfYearFormatter : (Context) -> Any {
    /**
     * WEEK_OF_YEAR follows the default locale's first day of week and minimal days in the first
     * week; the result is a String.
     */
    override fun invoke(context: Context): Any = Calendar.getInstance().get(Calendar.WEEK_OF_YEAR).toString()
}

/**
 * The name of the day of the week.
 */
object WeekFormatter : (Context) -> Any {
    /**
     * DAY_OF_WEEK runs from 1 (SUNDAY) to 7, matching the indices of DateFormatSymbols.weekdays.
     */
    override fun invoke(context: Context): Any =
        DateFormatSymbols.getInstance().weekdays[Calendar.getInstance().get(Calendar.DAY_OF_WEEK)]
}

/**
 * VariableHandler stores the last BATTERY_CHANGED temperature in tenths of a degree (-1 when
 * unknown).
 */
object BatteryTemperatureProvider : (Context) -> Any {
    /**
     * A stored 315 gives 31.5; the unknown marker -1 comes out as -0.1.
     */
    override fun invoke(context: Context): Any = getInt("battery_temperature", -1) / 10f
}

/**
 * Registering a null receiver only returns the current sticky BATTERY_CHANGED intent and registers
 * nothing; the result is null when there is no such broadcast.
 */
private fun batteryStatus(context: Context): Intent? =
    context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))

object BatteryLevelProvider : (Context) -> Any {
    override fun invoke(context: Context): Any =
        batteryStatus(context)?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
}

object BatteryPercentProvider : (Context) -> Any {
    override fun invoke(context: Context): Any {
        val status = batteryStatus(context) ?: return 0
        val level = status.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = status.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        // Level 45 on scale 50 gives 90; a missing broadcast or missing extras give 0.
        return if (level < 0 || scale <= 0) 0 else level * 100 / scale
    }
}

/**
 * A new MemoryInfo is filled on every call, so each provider sees the current figures.
 */
private fun memoryInfo(context: Context): ActivityManager.MemoryInfo =
    ActivityManager.MemoryInfo().also {
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(it)
    }

object AvailMemProvider : (Context) -> Any {
    override fun invoke(context: Context): Any = memoryInfo(context).availMem / GB
}

object TotalMemProvider : (Context) -> Any {
    override fun invoke(context: Context): Any = memoryInfo(context).totalMem / GB
}

object AvailMemPercentProvider : (Context) -> Any {
    override fun invoke(context: Context): Any {
        val info = memoryInfo(context)
        // Multiplying before the Long division keeps precision: 3 GB available of 8 GB gives 300 /
        // 8, truncated to 37.
        return if (info.totalMem <= 0) 0 else (info.availMem * 100 / info.totalMem).toInt()
    }
}

private fun audioManager(context: Context) = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

/**
 * Shared by the three percent providers below: volume 7 of max 15 gives 700 / 15, truncated to 46;
 * a max of 0 gives 0.
 */
private fun volumePercent(context: Context, stream: Int): Int {
    val manager = audioManager(context)
    val max = manager.getStreamMaxVolume(stream)
    return if (max <= 0) 0 else manager.getStreamVolume(stream) * 100 / max
}

object MusicVolumeProvider : (Context) -> Any {
    /**
     * The raw stream index, from 0 to getStreamMaxVolume, not a percentage.
     */
    override fun invoke(context: Context): Any = audioManager(context).getStreamVolume(AudioManager.STREAM_MUSIC)
}

object SystemVolumeProvider : (Context) -> Any {
    override fun invoke(context: Context): Any = audioManager(context).getStreamVolume(AudioManager.STREAM_SYSTEM)
}

object AlarmVolumeProvider : (Context) -> Any {
    override fun invoke(context: Context): Any = audioManager(context).getStreamVolume(AudioManager.STREAM_ALARM)
}

object MusicVolumePercentProvider : (Context) -> Any {
    override fun invoke(context: Context): Any = volumePercent(context, AudioManager.STREAM_MUSIC)
}

object SystemVolumePercentProvider : (Context) -> Any {
    override fun invoke(context: Context): Any = volumePercent(context, AudioManager.STREAM_SYSTEM)
}

object AlarmVolumePercentProvider : (Context) -> Any {
    override fun invoke(context: Context): Any = volumePercent(context, AudioManager.STREAM_ALARM)
}

/**
 * A new StatFs on each call, so the figures are read at call time.
 */
private fun dataStat() = StatFs(Environment.getDataDirectory().path)

object TotalStorageProvider : (Context) -> Any {
    override fun invoke(context: Context): Any = dataStat().totalBytes / GB
}

object AvailStorageProvider : (Context) -> Any {
    override fun invoke(context: Context): Any = dataStat().availableBytes / GB
}

object AvailStoragePercentProvider : (Context) -> Any {
    override fun invoke(context: Context): Any {
        val stat = dataStat()
        // 20 GB available of 64 GB gives 2000 / 64, truncated to 31.
        return if (stat.totalBytes <= 0) 0 else (stat.availableBytes * 100 / stat.totalBytes).toInt()
    }
}

/**
 * The hour hand's angle from 12 o'clock, moved on by the minutes: 3:30 gives 105.
 */
object HourDegreeWithMinuteProvider : (Context) -> Any {
    override fun invoke(context: Context): Any {
        val calendar = Calendar.getInstance()
        // HOUR runs 0 to 11, so noon and midnight give 0; the minute share is integer division, so
        // 3:31 gives 90 + 15 = 105.
        return calendar.get(Calendar.HOUR) * 30 + calendar.get(Calendar.MINUTE) / 2
    }
}

object HourDegreeProvider : (Context) -> Any {
    /**
     * Ignores minutes: 3:59 gives 90.
     */
    override fun invoke(context: Context): Any = Calendar.getInstance().get(Calendar.HOUR) * 30
}

object MinuteDegreeProvider : (Context) -> Any {
    /**
     * Six degrees a minute: 15 minutes gives 90.
     */
    override fun invoke(context: Context): Any = Calendar.getInstance().get(Calendar.MINUTE) * 6
}

/*
 * Weather values, stored by WeatherUpdater (and the city and province by the location picker).
 */
object CityProvider : (Context) -> Any {
    /**
     * Each weather string falls back to an empty string when its key is unset, so formatting never
     * receives null.
     */
    override fun invoke(context: Context): Any = getString("weather_city", null) ?: ""
}

object ProvinceProvider : (Context) -> Any {
    override fun invoke(context: Context): Any = getString("weather_province", null) ?: ""
}

object WeatherNameProvider : (Context) -> Any {
    override fun invoke(context: Context): Any = getString("weather_name", null) ?: ""
}

/**
 * -1 when no temperature is known.
 */
object TemperatureProvider : (Context) -> Any {
    override fun invoke(context: Context): Any = getInt("weather_temperature", -1)
}

object WindDirectionProvider : (Context) -> Any {
    override fun invoke(context: Context): Any = getString("weather_winddirection", null) ?: ""
}

object WindPowerProvider : (Context) -> Any {
    override fun invoke(context: Context): Any = getString("weather_windpower", null) ?: ""
}

object HumidityProvider : (Context) -> Any {
    override fun invoke(context: Context): Any = getString("weather_humidity", null) ?: ""
}

object AmPmProvider : (Context) -> Any {
    /**
     * AM_PM is 0 before noon and 1 after, indexing the locale's amPmStrings.
     */
    override fun invoke(context: Context): Any =
        DateFormatSymbols.getInstance().amPmStrings[Calendar.getInstance().get(Calendar.AM_PM)]
}

/**
 * The part of the day, like the item's label (时间): 凌晨 before 5, 早上 before 8, 上午 before 11,
 * 中午 before 13, 下午 before 18, then 晚上.
 */
object TimePreProvider : (Context) -> Any {
    /**
     * HOUR_OF_DAY runs 0 to 23: 12:30 gives 中午 and 18:00 falls through to 晚上.
     */
    override fun invoke(context: Context): Any = when (Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) {
        in 0 until 5 -> "凌晨"
        in 5 until 8 -> "早上"
        in 8 until 11 -> "上午"
        in 11 until 13 -> "中午"
        in 13 until 18 -> "下午"
        else -> "晚上"
    }
}
