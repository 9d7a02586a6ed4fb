/*
 * Wraps the default EventBus so that callers register, unregister and post through one object.
 */
package app.event

import android.os.Handler
import android.os.Looper

/**
 * The app's access to the default greenrobot EventBus. Subscribers update views, so post hands the
 * event over on the main thread; posting from the main thread delivers at once.
 */
object EventBusHelper {
    val EventBus: org.greenrobot.eventbus.EventBus
        get() = org.greenrobot.eventbus.EventBus.getDefault()

    fun register(subscriber: Any) {
        EventBus.register(subscriber)
    }

    fun unregister(subscriber: Any) {
        EventBus.unregister(subscriber)
    }

    fun post(event: Any) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            EventBus.post(event)
        } else {
            // A new Handler on the main looper queues the post. A background caller therefore
            // returns before subscribers run, and events posted from one thread keep their order.
            Handler(Looper.getMainLooper()).post { EventBus.post(event) }
        }
    }
}
