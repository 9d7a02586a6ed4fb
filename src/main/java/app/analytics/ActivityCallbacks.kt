/*
 * Reports page views to analytics: each activity's resume starts a page and its pause ends it,
 * both named by the activity's simple class name. Only these two callbacks act and the rest are
 * empty, and the object does nothing until it is registered with the Application.
 */
package app.analytics

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Reports each visible activity to analytics as a page, named by its class.
 */
object ActivityCallbacks : Application.ActivityLifecycleCallbacks {
    override fun onActivityResumed(activity: Activity) {
        UmengAnalytics.onPageStart(activity.javaClass.simpleName)
    }

    override fun onActivityPaused(activity: Activity) {
        UmengAnalytics.onPageEnd(activity.javaClass.simpleName)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
