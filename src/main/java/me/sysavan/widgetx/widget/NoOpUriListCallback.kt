/*
 * A URI-list callback that ignores its input, for branches that want no result.
 */
package me.sysavan.widgetx.widget

import android.net.Uri

/**
 * 可用于回调分支，能够根据需要，忽略某些回调结果
 */
object NoOpUriListCallback : (List<Uri>) -> Unit {
    override fun invoke(ignore: List<Uri>) = Unit
}
