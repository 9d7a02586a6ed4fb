/*
 * Turns a successful pick result into URIs parsed by ImageSelectorFragment; a failed result or a
 * null Intent returns without calling the callback.
 */
package me.sysavan.widgetx.widget

import android.content.Intent
import android.net.Uri
import me.sysavan.widgetx.ui.common.fragments.ImageSelectorFragment

/**
 * 回调接口类
 */
class ImagePickCallback(private val callback: (uris: List<Uri>) -> Unit) : (Boolean, Intent?) -> Unit {

    override fun invoke(success: Boolean, result: Intent?) {
        if (success) {
            callback(ImageSelectorFragment.parseResultUris(result ?: return))
        }
    }
}
