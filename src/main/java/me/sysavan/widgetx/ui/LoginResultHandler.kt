/*
 * Login result callback that posts an AccountEvent on the event bus only when the login succeeded.
 */
package me.sysavan.widgetx.ui

import android.content.Intent
import app.event.AccountEvent
import app.event.EventBusHelper

object LoginResultHandler : (Boolean, Intent?) -> Unit {
    override fun invoke(ok: Boolean, data: Intent?) {
        if (ok) {
            EventBusHelper.post(AccountEvent())
        }
    }
}
