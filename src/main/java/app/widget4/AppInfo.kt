/*
 * Pairs a PackageInfo with a label that must be assigned before it is read.
 */
package app.widget4

import android.content.pm.PackageInfo

class AppInfo(val packageInfo: PackageInfo){
    lateinit var label:String
}
