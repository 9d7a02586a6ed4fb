/*
 * Chooses a popup view's background from its entity: a gray rounded border comes first, then a
 * blur behind the view, and otherwise no background.
 */
package app.util

import android.graphics.Color
import android.view.View
import app.entity.PopupEntity

object PopupBackgroundHelper {
    fun applyPopupBackground(popupEntity: PopupEntity, view: View) {
        if (popupEntity.isBackgroundBorder()) {
            view.background = WallpaperBlurHelper.createRoundedBorder(Color.GRAY, popupEntity.radius)
        } else {
            if (popupEntity.isBackgroundBlur()) {
                // The entity's corner radius is reused as the blur amount, converted to a float.
                WallpaperBlurHelper.blurBehindView(view, popupEntity.radius.toFloat())
            } else {
                view.background = null
            }
        }
    }
}
