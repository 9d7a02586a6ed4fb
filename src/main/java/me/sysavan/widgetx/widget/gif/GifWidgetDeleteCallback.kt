/*
 * Runs when a GIF widget entity is removed: it calls the GifWidget start helpers for this widget
 * id with a last argument of 0, adds one more call chosen by play type, then shows the deletion
 * toast.
 */
package me.sysavan.widgetx.widget.gif

import android.content.Context
import app.entity.GifWidgetEntity
import app.util.showToastText
import me.sysavan.widgetx.R

/**
 * Gif小部件删除回调
 */
class GifWidgetDeleteCallback(
    val context: Context,
    val appWidgetId: Int
) : (GifWidgetEntity) -> Unit {
    override fun invoke(it: GifWidgetEntity) {
        GifWidget.startGifPowerSave(context, appWidgetId, 0)
        GifWidget.startPlayService(context, appWidgetId, 0)
        // Play types 3 and 4 both make the power receiver call and 5 makes the user-present call;
        // any other type makes no extra call.
        when (it.playType) {
            4 -> {
                GifWidget.startPowerReceiver(context, appWidgetId, 0)
            }
            3 -> {
                GifWidget.startPowerReceiver(context, appWidgetId, 0)
            }
            5 -> {
                GifWidget.startUserPresentGif(context, appWidgetId, 0)
            }

        }
        // 提示用户已经删除部件
        showToastText(context, context.getString(R.string.deleted_widget_message, appWidgetId))
    }
}
