/*
 * Builds new WidgetAction objects on each call, with descriptions read from the context's string
 * resources, so the labels follow that context's configuration.
 */
package app.widget.config

import android.content.Context
import app.entity.WidgetAction
import me.sysavan.widgetx.R

/**
 * The preset media-control actions offered by the action selector: play/pause (21), previous
 * song (22) and next song (23).
 */
object MediaControlItems {

    /**
     * Only type and description are set here; every other WidgetAction field keeps its default
     * value.
     */
    fun createControlItems(context: Context): List<WidgetAction> = listOf(
        WidgetAction(type = 21, description = context.getString(R.string.play_and_pause)),
        WidgetAction(type = 22, description = context.getString(R.string.previous_song)),
        WidgetAction(type = 23, description = context.getString(R.string.next_song))
    )
}
