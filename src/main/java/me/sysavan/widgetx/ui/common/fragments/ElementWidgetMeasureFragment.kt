/*
 * Records the on-screen size of an element widget and tells the user about it. A widget click
 * starts DialogActivity through createPendingIntent. onActivityCreated reads the source bounds
 * from that activity's intent and writes them to the stored widget named by the argument id. The
 * widget is then redrawn. The dialog only shows a message, and dismissing it finishes the host
 * activity.
 */
package me.sysavan.widgetx.ui.common.fragments

import android.app.AlertDialog
import android.app.Dialog
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import app.util.PendingIntentHelper
import app.widget3.WidgetRepository2
import async.SimpleAsync
import me.sysavan.widgetx.R
import me.sysavan.widgetx.ui.common.DialogActivity
import me.sysavan.widgetx.widget.element.ElementWidget

class ElementWidgetMeasureFragment : DialogFragment() {
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val activity = requireActivity()
        val sourceBounds = activity.intent?.sourceBounds
        arguments?.run {
            // Falls back to -1 when the fragment was not built by newInstance.
            val widgetId = getInt("extra_widget_id", -1)
            SimpleAsync(activity) {
                val widgetRepository = WidgetRepository2()
                // An unknown widget id ends the block without saving or redrawing.
                val widget = widgetRepository.findWidgetWithElements(widgetId) ?: return@SimpleAsync
                // Bounds of Rect(100, 200, 500, 400) store width 400 and height 200; with no
                // source bounds both become -1.
                widget.widgetWidth = sourceBounds?.width() ?: -1
                widget.widgetHeight = sourceBounds?.height() ?: -1
                widgetRepository.updateWidget(widget)
                // 刷新下widget
                ElementWidget.updateWidget(activity, AppWidgetManager.getInstance(activity), widgetId)
            }.postResultSafely {
            }.setErrorHandler {

            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = AlertDialog.Builder(requireContext())
        .setMessage(getString(R.string.element_measure_message))
        .setNegativeButton(R.string.i_know, null)
        .create()


    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Closing the dialog also closes the activity that hosted it, so nothing is left on
        // screen.
        activity?.finish()
    }

    companion object {
        @JvmStatic
        fun newInstance(widgetId: Int) =
            ElementWidgetMeasureFragment().apply {
                arguments = Bundle().apply {
                    putInt("extra_widget_id", widgetId)
                }
            }

        @JvmStatic
        fun createPendingIntent(context: Context, widgetId: Int): PendingIntent {
            val intent = Intent(context, DialogActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.putExtra("tag_name", "measure_element")
            intent.putExtra(
                "extra_widget_id",
                widgetId
            )
            intent.putExtra("random", System.currentTimeMillis())
            // The data is set to the intent's own URI form, which carries the extras and the
            // timestamp, so each intent differs under Intent.filterEquals. Because of that, with
            // request code 0 and FLAG_UPDATE_CURRENT, one widget's PendingIntent does not
            // overwrite another's.
            intent.data = Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME))
            return PendingIntentHelper.getActivityCompat(
                context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
        }
    }
}
