/*
 * Stacks ViewPager2 pages: pages at or left of centre stay put, while pages to the right are
 * pulled back over them, shrunk and placed lower in z-order.
 */
package me.sysavan.widgetx.ui.account.premium

import android.view.View
import androidx.viewpager2.widget.ViewPager2
import app.io.dp

class PremiumCardTransformer : ViewPager2.PageTransformer {

    private val shrinkAmount = 20f
    private val offsetPx = dp(12)

    override fun transformPage(page: View, position: Float) {
        if (position <= 0) {
            page.translationX = 0f
            return
        }

        val pageWidth = page.width

        page.translationX = -pageWidth * position + offsetPx * position

        // Width shrinks by 20 px per position step, so a 1000 px page at position 1 scales to
        // 0.98.
        val scaleFactor = (pageWidth - shrinkAmount * position) / pageWidth
        page.scaleX = scaleFactor
        page.scaleY = scaleFactor

        page.translationZ = -position
    }
}
