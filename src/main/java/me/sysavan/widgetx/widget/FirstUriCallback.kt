/*
 * Passes on only the first URI of a list, so an empty list calls nothing.
 */
package me.sysavan.widgetx.widget

import android.net.Uri

class FirstUriCallback(
        private val callback: (uri: Uri) -> Unit
) : (List<Uri>) -> Unit {

    override fun invoke(uris: List<Uri>) {
        uris.firstOrNull()?.let { callback(it) }
    }
}
