/*
 * Contract for widget work: two setup hooks, plus handleAction, which reports completion through
 * the success callback.
 */
package app.widget

import android.content.Context
import android.os.BaseBundle

interface WidgetHandler {

    fun onCreate()

    fun onAttach(context: Context)

    fun handleAction(data: BaseBundle, success: () -> Unit)

}
