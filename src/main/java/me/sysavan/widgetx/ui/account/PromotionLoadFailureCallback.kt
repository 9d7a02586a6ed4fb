/*
 * After a failed promotion load, stores the attempt time so the next refresh waits a day.
 */
package me.sysavan.widgetx.ui.account

import app.prefs.putLong2

class PromotionLoadFailureCallback(
    private val now: Long
) : (Exception) -> Unit {
    override fun invoke(error: Exception) {
        "promotion_timestamp".putLong2(now)
    }
}
