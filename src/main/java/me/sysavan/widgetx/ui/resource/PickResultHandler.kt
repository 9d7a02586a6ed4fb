/*
 * Takes a pick result as a success flag and an optional Intent, and passes only the first uri
 * taken from it to the fragment's image handler.
 */
package me.sysavan.widgetx.ui.resource

import android.content.Intent
import app.picker.IntentUris

/**
 * 选择结果处理器类
 */
class PickResultHandler(
    private val fragment: ResourceFragment
) : Function2<Boolean, Intent?, Unit> {
    override fun invoke(isSuccess: Boolean, intent: Intent?) {
        onPicked(isSuccess, intent)
    }

    private fun onPicked(isSuccess: Boolean, intent: Intent?) {
        // A failed pick is dropped without any callback, so the fragment gets no error either.
        if (isSuccess) {
            val uris = IntentUris.getUris(intent)
            // Nothing reaches the fragment when no uri was picked.
            uris.firstOrNull()?.let {
                fragment.onImageUriPicked(it)
            }
        }
    }
}
