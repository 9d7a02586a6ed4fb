/*
 * Turns an action type number into its analytics event id by list position: type 8 gives
 * "normal_view_image", so new types must be appended to keep older numbers mapped.
 */
package app.analytics

/**
 * Analytics event ids for the picked action types; the list index is the action type.
 */
object ActionLabels {
    private val labels = listOf(
        "normal_view_origin",   // 0
        "normal_launch",        // 1
        "advance_open_url",     // 2
        "advance_qq",           // 3
        "advance_wechat",       // 4
        "advance_sms",          // 5
        "advance_tel",          // 6
        "normal_show_next",     // 7
        "normal_view_image",    // 8
        "normal_refresh_text",  // 9
    )

    fun getLabels(): List<String> = labels
}
