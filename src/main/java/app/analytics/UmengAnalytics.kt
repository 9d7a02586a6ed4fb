/*
 * Forwards the app's analytics calls to the Umeng SDK through a single shared AnalyticsBase
 * object. preInit and init both read the app key and channel from the application's manifest
 * meta-data and hand them to UMConfigure. init also selects the normal scenario type and turns SDK
 * logging off. The page, lifecycle and event methods pass their arguments unchanged to
 * MobclickAgent.
 */
package app.analytics

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import app.stats.AnalyticsBase
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure

object UmengAnalytics : AnalyticsBase() {
    override fun preInit(context: Context) {
        val info = context.packageManager.getApplicationInfo(
            context.packageName,
            PackageManager.GET_META_DATA
        )
        // Bundle.getString returns null for a key that is not declared, so a missing umeng_app_key
        // or channel entry reaches the SDK as null.
        val metaData = info.metaData
        UMConfigure.preInit(
            context,
            metaData.getString("umeng_app_key"),
            metaData.getString("channel")
        )
    }

    override fun init(context: Context) {
        val info = context.packageManager.getApplicationInfo(
            context.packageName,
            PackageManager.GET_META_DATA
        )
        val metaData = info.metaData
        // The same manifest values as preInit are read again, and the device type is set to phone;
        // the final argument is left null.
        UMConfigure.init(
            context,
            metaData.getString("umeng_app_key"),
            metaData.getString("channel"),
            UMConfigure.DEVICE_TYPE_PHONE,
            null
        )
        // Lifecycle and page calls below are recorded under the SDK's normal scenario type.
        MobclickAgent.setScenarioType(context, MobclickAgent.EScenarioType.E_UM_NORMAL)
        UMConfigure.setLogEnabled(false)
    }


    override fun onPageStart(pageName: String) {
        MobclickAgent.onPageStart(pageName)
    }

    override fun onResume(activity: Activity) {
        MobclickAgent.onResume(activity)
    }

    override fun onPause(activity: Activity) {
        MobclickAgent.onPause(activity)
    }

    override fun onPageEnd(pageName: String) {
        MobclickAgent.onPageEnd(pageName)
    }

    override fun onEvent(context: Context, eventId: String) {
        MobclickAgent.onEvent(context, eventId)
    }

    override fun onEvent(context: Context, eventId: String, label: String) {
        MobclickAgent.onEvent(context, eventId, label)
    }

    /**
     * du is forwarded as the numeric value of the event, and the map holds its string attributes.
     */
    override fun onEventValue(context: Context, eventId: String, map: Map<String?, String?>, du: Int) {
        MobclickAgent.onEventValue(context, eventId, map, du)
    }

    override fun onEvent(context: Context, eventId: String, map: Map<String?, String?>) {
        MobclickAgent.onEvent(context, eventId, map)
    }
}
