/*
 * Reads the picked uris from a picker result intent.
 */
package app.picker

import android.content.Intent
import android.net.Uri

/**
 * The content picked through a picker's result intent.
 */
object IntentUris {
    /**
     * Every item of a multiple pick (clipData), otherwise the single data uri; empty for a null
     * intent or one that carries neither.
     */
    fun getUris(intent: Intent?): List<Uri> {
        intent ?: return emptyList()
        val clipData = intent.clipData
        if (clipData != null && clipData.itemCount > 0) {
            // Items without a uri, such as text-only clip items, are dropped. A clipData with no
            // items falls through to intent.data.
            return (0 until clipData.itemCount).mapNotNull { clipData.getItemAt(it).uri }
        }
        return listOfNotNull(intent.data)
    }
}
