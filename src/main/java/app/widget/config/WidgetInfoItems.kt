/*
 * Builds the catalogue of variables a widget can display: date and time parts, battery, memory,
 * storage, volumes, clock-hand angles, music and weather fields. Each property builds a
 * SimpleVariableModel from a label, a symbol, its broadcast actions, an integer, a format string
 * and a value source, or joins earlier items through SpliceVariableModel.create. Each item's also
 * block then appends it to items. Because Kotlin runs property initializers top to bottom, items
 * must come first, spliced items must follow their parts, and itemsBySymbol must stay after every
 * item. One shared instance is handed out by getInstance.
 */
package app.widget.config

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.text.format.DateFormat
import app.model.DisplayValue
import app.model.SimpleVariableModel
import app.model.SpliceVariableModel
import app.prefs.getString
import app.util.withPackagePrefix
import me.sysavan.widgetx.R
import java.util.Calendar

/**
 * The context supplies the label strings, the user's 12 or 24 hour setting and the package prefix
 * for the custom broadcast actions, so it must stay usable for as long as the item lambdas can
 * run.
 */
class WidgetInfoItems(
    val context: Context
) {
    /**
     * Every item property below appends itself here in declaration order, so the list order is the
     * order of the declarations. It must be declared before them: an initializer above it would
     * run while this field is still null.
     */
    val items = ArrayList<DisplayValue>()

    /**
     * 年
     */
    val yearItem = SimpleVariableModel(
        context.getString(R.string.year_xx),
        "y",
        arrayOf(Intent.ACTION_DATE_CHANGED),
        0,
        "%4d",
        YearFormatter
    ).also { items.add(it) }

    /**
     * 月
     */
    val monthItem = SimpleVariableModel(
        context.getString(R.string.month_xx),
        "M",
        arrayOf(Intent.ACTION_DATE_CHANGED),
        0,
        "%02d",
        MonthFormatter
    ).also { items.add(it) }

    /**
     * 月
     */
    val monthNumberItem = SimpleVariableModel(
        context.getString(R.string.month_xx),
        "MM",
        arrayOf(Intent.ACTION_DATE_CHANGED),
        0,
        "%s",
        MonthNumberFormatter
    ).also { items.add(it) }

    /**
     * 月
     */
    val monthNameItem = SimpleVariableModel(
        context.getString(R.string.month_xx),
        "MMM",
        arrayOf(Intent.ACTION_DATE_CHANGED),
        0,
        "%s",
        MonthNameFormatter
    ).also { items.add(it) }

    /**
     * 日
     */
    val dayItem = SimpleVariableModel(
        context.getString(R.string.day_xx),
        "d",
        arrayOf(Intent.ACTION_DATE_CHANGED),
        0,
        "%02d",
        DayFormatter
    ).also { items.add(it) }

    /**
     * 年月日
     */
    val yearMonthDayItem = SpliceVariableModel.create(
        context.getString(R.string.year_month_day),
        "-",
        yearItem,
        monthItem,
        dayItem
    ).also { items.add(it) }

    /**
     * 年月
     */
    @Suppress("MemberVisibilityCanBePrivate")
    val yearMonthItem = SpliceVariableModel.create(
        context.getString(R.string.year_month),
        "-",
        yearItem,
        monthItem
    ).also { items.add(it) }

    /**
     * 月日
     */
    val monthDayItem = SpliceVariableModel.create(
        context.getString(R.string.month_day),
        "-",
        monthItem,
        dayItem
    ).also { items.add(it) }

    /**
     * 时
     */
    val hourItem = SimpleVariableModel(
        context.getString(R.string.hour_xx),
        "h",
        arrayOf(Intent.ACTION_TIME_TICK),
        0,
        "%02d",
        {
            // A fresh Calendar is taken each time the lambda runs, so the hour reflects that
            // moment in the default time zone rather than the time the item was built.
            val calendar = Calendar.getInstance()
            // The if is the lambda's result and follows the user's system 24-hour setting. At
            // 14:05 the 24-hour branch yields 14, while the 12-hour branch yields 2.
            if (DateFormat.is24HourFormat(context))
                // HOUR_OF_DAY runs from 0 to 23, so midnight shows as 00 under the %02d format.
                calendar.get(Calendar.HOUR_OF_DAY)
            else {
                calendar.get(Calendar.HOUR_OF_DAY)
                // Calendar.HOUR gives the hour within the half day, 0 to 11, so 14:05 reads 2 and
                // 09:40 reads 9.
                val hour = calendar.get(Calendar.HOUR)
                // `Calendar.HOUR` runs from 0 to 11, so at 12:30 in the afternoon it reads 0 with
                // `PM`, and this branch returns 12 instead. At 00:30 (`AM`) it also returns 12.
                if (hour == 0)
                    12
                else
                    hour
            }
        }
    ).also { items.add(it) }

    /**
     * 分
     */
    val minuteItem = SimpleVariableModel(
        context.getString(R.string.minute_xx),
        "m",
        arrayOf(Intent.ACTION_TIME_TICK),
        0,
        "%02d",
        MinuteFormatter
    ).also { items.add(it) }

    /**
     * 时分
     */
    @Suppress("unused", "MemberVisibilityCanBePrivate")
    val hourMinuteItem = SpliceVariableModel.create(
        context.getString(R.string.hour_minute),
        ":",
        hourItem,
        minuteItem
    ).also { items.add(it) }

    /**
     * 年的第几周
     */
    val weekOfYearItem = SimpleVariableModel(
        context.getString(R.string.week_0_xx),
        "ww",
        arrayOf(Intent.ACTION_DATE_CHANGED),
        0,
        "%s",
        WeekOfYearFormatter
    ).also { items.add(it) }

    /**
     * 星期
     */
    val weekItem = SimpleVariableModel(
        context.getString(R.string.week_1_xx),
        "www",
        arrayOf(Intent.ACTION_DATE_CHANGED),
        0,
        "%s",
        WeekFormatter
    ).also { items.add(it) }

    /**
     * 电池温度
     */
    val batteryTemperatureItem = SimpleVariableModel(
        context.getString(R.string.battery_temperature_xx),
        "btp",
        arrayOf(Intent.ACTION_BATTERY_CHANGED),
        0,
        "%.1f",
        BatteryTemperatureProvider
    ).also { items.add(it) }

    /**
     * 电池电量
     */
    val batteryLevelItem = SimpleVariableModel(
        context.getString(R.string.battery_level_xx),
        "bl",
        arrayOf(Intent.ACTION_BATTERY_CHANGED),
        0,
        "%d",
        BatteryLevelProvider
    ).also { items.add(it) }

    /**
     * 电池电量百分比
     */
    val batteryPercentItem = SimpleVariableModel(
        context.getString(R.string.battery_percentage_xx),
        "bpc",
        arrayOf(Intent.ACTION_BATTERY_CHANGED),
        4,
        "%d%%",
        BatteryPercentProvider
    ).also { items.add(it) }

    /**
     * 可用运行内存
     */
    val availMemItem = SimpleVariableModel(
        context.getString(R.string.avail_mem_xx),
        "alm",
        arrayOf(Intent.ACTION_TIME_TICK),
        1,
        "%.1fG",
        AvailMemProvider
    ).also { items.add(it) }

    /**
     * 总运行内存
     */
    val totalMemItem = SimpleVariableModel(
        context.getString(R.string.total_mem_xx),
        "ttm",
        arrayOf(Intent.ACTION_TIME_TICK),
        0,
        "%.1fG",
        TotalMemProvider
    ).also { items.add(it) }

    /**
     * 可用运行内存百分比
     */
    val availMemPercentItem = SimpleVariableModel(
        context.getString(R.string.avail_mem_percentage_xx),
        "mpc",
        arrayOf(Intent.ACTION_TIME_TICK),
        4,
        "%d%%",
        AvailMemPercentProvider
    ).also { items.add(it) }

    /**
     * 媒体音量
     */
    val musicVolumeItem = SimpleVariableModel(
        context.getString(R.string.music_volume_xx),
        "svm",
        arrayOf("android.media.VOLUME_CHANGED_ACTION"),
        0,
        "%d",
        MusicVolumeProvider
    ).also { items.add(it) }

    /**
     * 系统音量
     */
    val systemVolumeItem = SimpleVariableModel(
        context.getString(R.string.system_volume_xx),
        "svs",
        arrayOf("android.media.VOLUME_CHANGED_ACTION"),
        0,
        "%d",
        SystemVolumeProvider
    ).also { items.add(it) }

    /**
     * 警告音量
     */
    val alarmVolumeItem = SimpleVariableModel(
        context.getString(R.string.alarm_volume_xx),
        "sva",
        arrayOf("android.media.VOLUME_CHANGED_ACTION"),
        0,
        "%d",
        AlarmVolumeProvider
    ).also { items.add(it) }

    /**
     * 媒体音量百分比
     */
    val musicVolumePercentItem = SimpleVariableModel(
        context.getString(R.string.music_volume_percentage_xx),
        "svmpc",
        arrayOf("android.media.VOLUME_CHANGED_ACTION"),
        4,
        "%d%%",
        MusicVolumePercentProvider
    ).also { items.add(it) }

    /**
     * 系统音量百分比
     */
    val systemVolumePercentItem = SimpleVariableModel(
        context.getString(R.string.system_volume_percentage_xx),
        "svspc",
        arrayOf("android.media.VOLUME_CHANGED_ACTION"),
        4,
        "%d%%",
        SystemVolumePercentProvider
    ).also { items.add(it) }

    /**
     * 警告音量百分比
     */
    val alarmVolumePercentItem = SimpleVariableModel(
        context.getString(R.string.alarm_volume_percentage_xx),
        "svapc",
        arrayOf("android.media.VOLUME_CHANGED_ACTION"),
        4,
        "%d%%",
        AlarmVolumePercentProvider
    ).also { items.add(it) }

    /**
     * 总共存储空间
     */
    val totalStorageItem = SimpleVariableModel(
        context.getString(R.string.total_storage_xx),
        "sa",
        arrayOf(Intent.ACTION_TIME_TICK),
        1,
        "%.2fG",
        TotalStorageProvider
    ).also { items.add(it) }

    /**
     * 可用存储空间
     */
    val availStorageItem = SimpleVariableModel(
        context.getString(R.string.avail_storage_xx),
        "st",
        arrayOf(Intent.ACTION_TIME_TICK),
        1,
        "%.2fG",
        AvailStorageProvider
    ).also { items.add(it) }

    /**
     * 可用存储空间百分比
     */
    val availStoragePercentItem = SimpleVariableModel(
        context.getString(R.string.avail_storage_percentage_xx),
        "sp",
        arrayOf(Intent.ACTION_TIME_TICK),
        4,
        "%d%%",
        AvailStoragePercentProvider
    ).also { items.add(it) }

    /**
     * 时针刻度(含分钟)
     */
    val hourDegreeWithMinuteItem = SimpleVariableModel(
        context.getString(R.string.hour_with_minute_degree_xx),
        "hdgwm",
        arrayOf(Intent.ACTION_TIME_TICK),
        5,
        "%d",
        HourDegreeWithMinuteProvider
    ).also { items.add(it) }

    /**
     * 时针刻度
     */
    val hourDegreeItem = SimpleVariableModel(
        context.getString(R.string.hour_degree_xx),
        "hdg",
        arrayOf(Intent.ACTION_TIME_TICK),
        5,
        "%d",
        HourDegreeProvider
    ).also { items.add(it) }

    /**
     * 分针刻度
     */
    val minuteDegreeItem = SimpleVariableModel(
        context.getString(R.string.minute_drgree_xx),
        "mdg",
        arrayOf(Intent.ACTION_TIME_TICK),
        5,
        "%d",
        MinuteDegreeProvider
    ).also { items.add(it) }

    /**
     * 歌名
     */
    val songNameItem = SimpleVariableModel(
        context.getString(R.string.song_name_xx),
        "mscname",
        arrayOf("MUSIC_CHANGED".withPackagePrefix(context)),
        2,
        "%s",
        {
            // The fallback label is resolved from resources on every call, so a locale change
            // shows up on the next refresh without rebuilding the item.
            val songName = context.getString(R.string.song_name)
            // The key music_name and the resource text go to the prefs getString, and the result
            // is turned into a String for the %s format.
            getString("music_name", songName).toString()
        }
    ).also { items.add(it) }

    /**
     * 歌手
     */
    val artistItem = SimpleVariableModel(
        context.getString(R.string.artist_xx),
        "mscartist",
        arrayOf("MUSIC_CHANGED".withPackagePrefix(context)),
        2,
        "%s",
        {
            // The artist field is read the same way as the song name, using its own key and label
            // resource.
            val artist = context.getString(R.string.artist)
            // The value is stored under music_artist, separate from the song and album keys.
            getString("music_artist", artist).toString()
        }
    ).also { items.add(it) }

    /**
     * 专辑
     */
    val albumItem = SimpleVariableModel(
        context.getString(R.string.album_xx),
        "mscalbum",
        arrayOf("MUSIC_CHANGED".withPackagePrefix(context)),
        2,
        "%s",
        {
            // The album field follows the same pattern, and it refreshes on the same
            // package-prefixed MUSIC_CHANGED action as the other two music items.
            val album = context.getString(R.string.album)
            // The album value is read under music_album and turned into a String for the %s
            // format.
            getString("music_album", album).toString()
        }
    ).also { items.add(it) }

    /**
     * 天气 - 市
     */
    val cityItem = SimpleVariableModel(
        context.getString(R.string.city_xx),
        "w_c",
        arrayOf("weather_changed".withPackagePrefix(context)),
        2,
        "%s",
        CityProvider
    ).also { items.add(it) }

    /**
     * 天气 - 省
     */
    val provinceItem = SimpleVariableModel(
        context.getString(R.string.province_xx),
        "w_p",
        arrayOf("weather_changed".withPackagePrefix(context)),
        2,
        "%s",
        ProvinceProvider
    ).also { items.add(it) }

    /**
     * 天气 - 天气状况
     */
    val weatherNameItem = SimpleVariableModel(
        context.getString(R.string.weather_xx),
        "wn",
        arrayOf("weather_changed".withPackagePrefix(context)),
        2,
        "%s",
        WeatherNameProvider
    ).also { items.add(it) }

    /**
     * 天气 - 温度
     */
    val temperatureItem = SimpleVariableModel(
        context.getString(R.string.temperature_xx),
        "w_temp",
        arrayOf("weather_changed".withPackagePrefix(context)),
        0,
        "%d",
        TemperatureProvider
    ).also { items.add(it) }

    /**
     * 天气 - 风向
     */
    val windDirectionItem = SimpleVariableModel(
        context.getString(R.string.wind_direction_xx),
        "w_wd",
        arrayOf("weather_changed".withPackagePrefix(context)),
        2,
        "%s",
        WindDirectionProvider
    ).also { items.add(it) }

    /**
     * 天气 - 风力
     */
    val windPowerItem = SimpleVariableModel(
        context.getString(R.string.wind_power_xx),
        "w_wp",
        arrayOf("weather_changed".withPackagePrefix(context)),
        2,
        "%s",
        WindPowerProvider
    ).also { items.add(it) }

    /**
     * 天气 - 湿度
     */
    val humidityItem = SimpleVariableModel(
        context.getString(R.string.humidity_xx),
        "w_hu",
        arrayOf("weather_changed".withPackagePrefix(context)),
        2,
        "%s",
        HumidityProvider
    ).also { items.add(it) }

    /**
     * AM/PM
     */
    val amPmItem = SimpleVariableModel(
        "AM/PM(%s)",
        "am_pm",
        arrayOf(Intent.ACTION_TIME_TICK),
        2,
        "%s",
        AmPmProvider
    ).also { items.add(it) }

    /**
     * 时间
     */
    val timePreItem = SimpleVariableModel(
        "时间(%s)",
        "time_pre",
        arrayOf(Intent.ACTION_TIME_TICK),
        2,
        "%s",
        TimePreProvider
    ).also { items.add(it) }

    /**
     * This map is built once, from whatever items holds when this initializer runs, so any item
     * declared below this line would be missing from it. All the symbols declared above are
     * distinct. If two ever matched, toMap would keep only the later item.
     */
    val itemsBySymbol = items.map {
        // Items that are not SimpleVariableModel map to null and are then dropped by
        // filterNotNull, so only entries of that type can be looked up by symbol.
        if (it is SimpleVariableModel) {
            it.symbol to it
        } else null
    }.filterNotNull().toMap()

    /**
     * Holds the placeholder delimiters, the TYPE constants and the shared instance. These are
     * reachable without building the item list.
     */
    companion object {

        /** 符号开始字符 */
        const val PLACEHOLDER_OPEN = "{"
        /** 符号结束字符 */
        const val PLACEHOLDER_CLOSE = "}"

        // TYPE_NONE sits just below the numbered values, which run from 0 to 5.
        const val TYPE_NONE = -1
        const val TYPE_0 = 0
        const val TYPE_1 = 1
        const val TYPE_2 = 2
        const val TYPE_3 = 3
        const val TYPE_4 = 4
        const val TYPE_5 = 5

        // The field is static but only ever receives the application context, which lives as long
        // as the process, so no Activity is kept alive through it.
        @SuppressLint("StaticFieldLeak")
        private var instance: WidgetInfoItems? = null

        // The first call builds the item list. Later calls return that same object, whatever
        // context they pass in.
        fun getInstance(context: Context): WidgetInfoItems {
            // The let block runs only when instance is null. Its receiver is the companion, so
            // nothing from it is used.
            instance ?: let {
                // The application context is taken rather than the caller's, so the stored
                // instance does not hold on to a short-lived Activity or Service context.
                val appContext = context.applicationContext
                // Construction runs every property initializer, which fills items and
                // itemsBySymbol before the object is stored here.
                instance = WidgetInfoItems(appContext)
            }
            // The instance was assigned just above when it was missing, so on this path the
            // non-null assertion holds.
            return instance!!
        }
    }
}
