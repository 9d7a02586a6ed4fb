/*
 * Defines the lifecycle, page and event hooks a concrete analytics service implements, and adds
 * final members that call them. initTracker splits start-up in two: preInit always runs, and init
 * only when the stored policy flag allows it. The tracking helpers only forward to the onEvent
 * overloads that take a label or a parameter map.
 */
package app.stats

import android.app.Activity
import android.content.Context
import app.prefs.Preferences
import app.prefs.getBoolean

/**
 * One analytics service. Besides the service's own calls it offers the forms the app calls it by:
 * initTracker at start-up, setupAnalytics once the user accepted the policy, and the event
 * helpers.
 */
abstract class AnalyticsBase {
    abstract fun preInit(context: Context)

    abstract fun init(context: Context)

    abstract fun onPageStart(pageName: String)

    abstract fun onResume(activity: Activity)

    abstract fun onPause(activity: Activity)

    abstract fun onPageEnd(pageName: String)

    abstract fun onEvent(context: Context, eventId: String)

    abstract fun onEvent(context: Context, eventId: String, label: String)

    abstract fun onEventValue(context: Context, eventId: String, map: Map<String?, String?>, du: Int)

    abstract fun onEvent(context: Context, eventId: String, map: Map<String?, String?>)

    /**
     * Returns the object itself, so callers that ask for an instance get this same service.
     */
    val instance: AnalyticsBase
        get() = this

    /**
     * Pre-initialises the service; it is fully started only once the policy dialog was accepted
     * ("policy_dialog" stored as false), here or later through setupAnalytics.
     */
    fun initTracker(context: Context) {
        preInit(context)
        // The default true makes a missing preference count as not yet accepted, so init is
        // skipped on a first start.
        if (!Preferences.policyDialog.getBoolean(true)) {
            init(context)
        }
    }

    fun setupAnalytics(context: Context) = init(context)

    fun track(context: Context, eventId: String, label: String) = onEvent(context, eventId, label)

    fun trackEvent(context: Context, eventId: String, label: String) = onEvent(context, eventId, label)

    fun logEvent(context: Context, eventId: String, label: String) = onEvent(context, eventId, label)

    fun trackEventParams(context: Context, eventId: String, params: Map<String?, String?>) =
        onEvent(context, eventId, params)

    fun logEventWithParams(context: Context, eventId: String, params: Map<String?, String?>) =
        onEvent(context, eventId, params)
}
