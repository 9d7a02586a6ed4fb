/*
 * Turns a (success, Intent) pick result into a URI-list callback through IntentUris.getUris, and
 * does nothing when the pick failed.
 */
package me.sysavan.widgetx.widget

import android.content.Intent
import android.net.Uri
import app.picker.IntentUris

class ContentPickCallback(
        private val callback: (uris: List<Uri>) -> Unit
) : (Boolean, Intent?) -> Unit {

    override fun invoke(success: Boolean, result: Intent?) {
        if (success) {
            callback(IntentUris.getUris(result))
        }
    }
}
