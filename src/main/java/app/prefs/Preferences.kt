/*
 * Holds the application context, the key strings, and an in-memory map that the accessor
 * extensions in Prefs.kt share as a cache. init must run before any accessor reads context,
 * because context is lateinit and reading it earlier throws UninitializedPropertyAccessException.
 * The constants are only key names: the type stored under each one depends on which get or put
 * extension callers use on it. All keys end up in the one file named by widgetPrefsName.
 */
package app.prefs

import android.annotation.SuppressLint
import android.content.Context
import java.util.HashMap

/**
 * Lint is silenced because a Context sits in a static field; init stores the application context,
 * which lives as long as the process, rather than the caller's Activity or Service.
 */
@SuppressLint("StaticFieldLeak")
object Preferences {
    /**
     * Every accessor in Prefs.kt opens the preferences file through this field, and internal keeps
     * it inside this module.
     */
    internal lateinit var context: Context

    fun init(context: Context) {
        // Calling init again simply replaces the stored reference, and every component of the app
        // yields the same applicationContext.
        this.context = context.applicationContext
    }

    /**
     * Each key is used as the receiver of the Prefs.kt extensions, for example
     * Preferences.tabSelected.getInt(0) reads the entry stored under "tab_selected".
     */
    const val showGuideIndex = "show_guide_index"

    const val tabSelected = "tab_selected"
    const val lastUser = "last_user"
    const val fakeIconTextSize = "fake_icon_text_size"
    const val fakeIconTextColor = "fake_icon_text_color"
    const val fakeIconImageSize = "fake_icon_image_size"
    /**
     * The stored string reads "shown" while the constant's name reads "Show"; the string is what
     * is written to the file, so changing it would leave values saved under the old key
     * unreachable.
     */
    const val dontShowInRecentTask = "dont_shown_in_recent_task"

    /*
     * Music Control
     */
    const val neverShowMusicControl = "never_show_music_control"
    const val musicTransportControlsEnable = "music_transport_controls_enable"
    const val defaultMusicPackage = "default_music_package"
    const val requireMusicPackage = "require_music_package"

    const val musicName = "music_name"
    const val musicArtist = "music_artist"
    const val musicAlbum = "music_album"
    const val musicState = "music_state"

    const val elementHorRefLines = "element_hor_ref_lines"
    const val elementVerRefLines = "element_ver_ref_lines"
    const val showElementRefLines = "show_element_ref_lines"
    const val showElementCenterPoint = "show_element_center_point"

    const val autoCorner = "auto_corner"

    /*
     * Weather Info
     */

    const val weatherProvince = "weather_province"
    const val weatherCity = "weather_city"
    const val weatherName = "weather_name"
    const val weatherAdcode = "weather_adcode"
    const val weatherTemperature = "weather_temperature"
    const val weatherWindDirection = "weather_winddirection"
    const val weatherWindPower = "weather_windpower"
    const val weatherHumidity = "weather_humidity"
    const val weatherUpdateTime = "weather_update_time"

    const val batteryTemperature = "battery_temperature"

    const val isFirstExecShowPrev = "is_first_exec_show_prev"
    const val colorHistories = "color_histories"

    const val checkUpdateTime = "check_update_time"
    const val policyDialog = "policy_dialog"
    const val appVersionIgnore = "app_version_ignore"
    const val automatic = "automatic"

    const val welcomeActivity = "welcome_activity"

    const val promotionTimestamp = "promotion_timestamp"

    const val fixedRatioWidth = "fixed_ratio_width"
    const val fixedRatioHeight = "fixed_ratio_height"

    const val showExportWpgTip = "show_export_wpg_tip"

    const val forcePortrait = "force_portrait"


    const val pictureGridCount = "picture_grid_count"

    const val resourceSortType = "resource_sort_type"//排序方式

    /**
     * Color picker
     */
    const val colorPickerEditMode = "color_picker_edit_mode"
    // Same key as colorPickerEditMode.
    const val colorPickerEditModeAlt = "color_picker_edit_mode"

    /*
     * Text
     */
    const val syncTextOriginVersion = "sync_text_origin_version"
    const val syncTextOriginTime = "sync_text_origin_time"

    const val lastTextLoadTime = "last_text_load_time"
    const val needShowActionRefactorDialog = "need_show_action_refactor_dialog"

    const val googleSubscriptionValid = "google_subscription_valid"
    const val googleSubscriptionCheckTime = "google_subscription_check_time"

    const val isFirstAddAlbumCover = "is_first_add_album_cover"
    const val isFirstRegister = "is_first_register"

    const val userToken = "user_token"
    const val tokenExpired = "token_expired"
    const val appVersion = "app_version"
    const val appUpdateInfo = "app_update_info"
    const val flagsFetchTime = "flags_fetch_time"
    const val lastTime = "last_time"

    const val needShowFirstScore = "need_show_first_score"
    const val needShowSecondScore = "need_show_second_score"
    const val firstScoreShown = "first_score_shown"
    const val secondScoreShown = "second_score_shown"

    /**
     * Unlike the other keys, this one is upper case; SharedPreferences keys are case-sensitive, so
     * it must be used exactly as written.
     */
    const val gifRadTip = "GIF_RAD_TIP"

    const val adjustMode = "adjust_mode"

    const val needLogin = "need_login"
    const val popupEnable = "popup_enable"

    const val foregroundLaunch = "foreground_launch"

    const val userFlags = "user_flags"

    /**
     * The name of the single preferences file that every accessor opens in MODE_PRIVATE; changing
     * it would point all reads at a different file and lose earlier values.
     */
    internal const val widgetPrefsName = "widgetx"

    // In-memory copy of values already read from or written to the preferences file.
    val cache = HashMap<String, Any>()
}
