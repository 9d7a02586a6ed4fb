/*
 * Gives the widget host a LongPictureViewsFactory per request, passing the binding intent and this
 * service as context.
 */
package me.sysavan.widgetx.service.remote

import android.content.Intent
import android.widget.RemoteViewsService

/**
 * 长图组件的service
 */
class LongPictureService : RemoteViewsService() {
    companion object {
        const val TAG = "LongPictureService"
    }

    override fun onGetViewFactory(intent: Intent?): RemoteViewsFactory {
        return LongPictureViewsFactory(intent, this)
    }
}
