/*
 * Passes each activity's resume and pause straight to the analytics session hooks. It hands over
 * the activity itself rather than a page name, as ActivityCallbacks does. The other lifecycle
 * callbacks are empty.
 */
package app.analytics

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Reports each activity's resume and pause to analytics, which measures sessions from them.
 */
object SessionCallbacks : Application.ActivityLifecycleCallbacks {
    override fun onActivityResumed(activity: Activity) {
        UmengAnalytics.onResume(activity)
    }

    override fun onActivityPaused(activity: Activity) {
        UmengAnalytics.onPause(activity)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
