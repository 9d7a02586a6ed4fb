/*
 * A variant of IntentExplorerFragment that, when a package is picked, finishes the host activity
 * with RESULT_OK and an intent whose package is the chosen app's package name.
 */
package me.sysavan.widgetx.ui.common.fragments.actionselector

import android.app.Activity
import android.content.Intent
import app.widget4.AppInfo

class AppIconExplorerFragment : IntentExplorerFragment() {
    companion object {
        @JvmStatic
        fun newInstance() = AppIconExplorerFragment()
    }

    override fun addPackageAction(packageModel: AppInfo) {
        val intent = Intent()
        val activity = requireActivity()
        intent.`package` = packageModel.packageInfo.packageName
        activity.setResult(Activity.RESULT_OK, intent)
        activity.finish()
    }
}
