package app.model

import android.graphics.RectF

/** size info */
data class WidgetSize(
    var autoSize: Boolean = true,//auto and manual model
    val size: RectF = RectF()
)
