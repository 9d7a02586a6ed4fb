/*
 * Builds a one-off notice banner for OPPO-branded devices only. It says Color OS lets a widget be
 * added once and points users to a special build.
 */
package app.util

import android.content.Context
import android.os.Build
import app.model.BannerModel
import app.prefs.getBoolean
import me.sysavan.widgetx.R

object ColorOsBanner {

    const val bannerKey = "color_os_banner"

    fun isOppoDevice(): Boolean {
        return "OPPO".equals(Build.BRAND, ignoreCase = true)
    }

    fun createBanner(context: Context): BannerModel? {
        // No banner while the color_picker_edit_mode preference is true (false when unset).
        if (getBoolean("color_picker_edit_mode", false))
            return null
        if (!isOppoDevice())
            return null
        val btnText = context.getString(R.string.i_know)
        return BannerModel(bannerKey,
            "由于Color OS的限制，一个小部件只能添加一次，" +
            "因此微件 X 为Color OS提供了特别版本" +
            "，可以进入『微件X交流群』获取哦",
            btnText, "去获取", 0)
    }

}
