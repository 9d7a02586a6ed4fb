/*
 * Shows a bottom sheet for adjusting the padding of one home screen widget. Its arguments carry
 * the widget id and a type string, and the type selects an AdjustController. The controller first
 * binds the sheet, then receives each value committed on the four padding panels. Confirm clears
 * the "adjust_mode" preference and sends a broadcast limited to this app. Any dismissal finishes
 * the host activity's task. createPendingIntent builds the launch Intent for DialogActivity,
 * carrying the extras this fragment reads.
 */
package me.sysavan.widgetx.ui.common.fragments

import android.app.Dialog
import android.app.PendingIntent
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import app.prefs.putBoolean2
import app.progresspanel.ProgressPanel
import app.util.PendingIntentHelper
import app.util.withPackagePrefix
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import kotlin.jvm.JvmStatic
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.FragmentAdjustWidgetBinding
import me.sysavan.widgetx.ui.common.DialogActivity
import widget.adjust.ElementWidgetAdjuster
import widget.adjust.ImageWidgetAdjuster

class AdjustWidgetFragment : BottomSheetDialogFragment() {

    /**
     * Assigned in onCreateView, so it is valid only from then on.
     */
    lateinit var binding: FragmentAdjustWidgetBinding
    /**
     * Set in onViewCreated before any panel listener is attached, so those listeners always find
     * it initialized.
     */
    private lateinit var controller: AdjustController


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.TransparentBottomSheetDialogTheme)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val bottomSheetDialog = super.onCreateDialog(savedInstanceState)
        // A transparent window background leaves the sheet's own layout to draw everything
        // visible.
        val makeCompatible = ColorDrawable(Color.TRANSPARENT)
        bottomSheetDialog.window?.setBackgroundDrawable(makeCompatible)
        return bottomSheetDialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_adjust_widget, container, false)
        return binding.root
    }


    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)

        // Runs for confirm, close and any other dismissal, finishing the host activity and
        // removing its task from recents.
        activity?.finishAndRemoveTask()
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)

        val arguments = requireArguments()
        val appWidgetId =
            arguments.getInt("extra_widget_id", -1)
        val widgetType = arguments.getString(WIDGET_TYPE_KEY)
        controller = createController(widgetType)
        val context = requireContext()
        // If binding reports false, the host task is closed at once.
        controller.bindPanel(appWidgetId, context, binding) {
            if (!it) {
                activity?.finishAndRemoveTask()
            }
        }
        // Each panel passes its committed value to the matching controller setter and ignores the
        // key and fromUser arguments; context is the one captured above.
        binding.layoutLeft.layoutPanel
            .addItemFromResource("property_start_padding", R.string.left_padding, 0, 500, -100)
            .addCommitListener(object : ProgressPanel.ValueCommitListener {
                override fun onValueCommitted(value: Int, key: String?, fromUser: Boolean) {
                    controller.setLeftPadding(context, value)
                }
            })
        binding.layoutRight.layoutPanel
            .addItemFromResource("property_end_padding", R.string.right_padding, 0, 500, -100)
            .addCommitListener(object : ProgressPanel.ValueCommitListener {
                override fun onValueCommitted(value: Int, key: String?, fromUser: Boolean) {
                    controller.setRightPadding(context, value)
                }
            })
        binding.layoutTop.layoutPanel
            .addItemFromResource("property_top_padding", R.string.top_padding, 0, 500, -100)
            .addCommitListener(object : ProgressPanel.ValueCommitListener {
                override fun onValueCommitted(value: Int, key: String?, fromUser: Boolean) {
                    controller.setTopPadding(context, value)
                }
            })
        binding.layoutBottom.layoutPanel
            .addItemFromResource("property_bottom_padding", R.string.bottom_padding, 0, 500, -100)
            .addCommitListener(object : ProgressPanel.ValueCommitListener {
                override fun onValueCommitted(value: Int, key: String?, fromUser: Boolean) {
                    controller.setBottomPadding(context, value)
                }
            })
        binding.btnConfirm.setOnClickListener {
            // The flag is cleared before the broadcast, so it already reads false when the
            // broadcast goes out.
            putBoolean2("adjust_mode", false)

            val action = withPackagePrefix("adjust_mode", context)
            Intent(action).let { intent ->
                intent.setPackage(context.packageName)
                context.sendBroadcast(intent)
            }
            // Dismissing this way avoids the exception a plain dismiss throws after state is
            // saved, and onDismiss then finishes the task.
            dismissAllowingStateLoss()
        }
        binding.btnClose.setOnClickListener {
            dismissAllowingStateLoss()
        }
    }

    /**
     * onViewCreated calls bindPanel on the adjuster once per view creation, before any setter can
     * run; a false result closes the screen.
     */
    interface AdjustController {
        fun setLeftPadding(context: Context, value: Int)


        fun setRightPadding(context: Context, value: Int)


        fun setBottomPadding(context: Context, value: Int)


        fun bindPanel(appWidgetId: Int, context: Context, binding: FragmentAdjustWidgetBinding, result: (Boolean) -> Unit)

        fun setTopPadding(context: Context, value: Int)

    }

    companion object {
        const val WIDGET_TYPE_KEY = "widget_type"

        @JvmStatic
        fun newInstance(appWidgetId: Int, widgetType: String?) = AdjustWidgetFragment().apply {
            arguments = Bundle().apply {
                putInt("extra_widget_id", appWidgetId)
                putString(WIDGET_TYPE_KEY, widgetType)
            }
        }

        fun createController(widgetType: String?): AdjustController {
            // Any type other than "element", including null, gets ImageWidgetAdjuster.
            return when (widgetType) {
                "element" -> {
                    ElementWidgetAdjuster()
                }
                else -> {
                    ImageWidgetAdjuster()
                }
            }
        }

        @JvmStatic
        fun createPendingIntent(context: Context, appWidgetId: Int, widgetType: String): PendingIntent {
            val activityIntent = Intent(context, DialogActivity::class.java)
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // These extras must use the same keys that newInstance and onViewCreated use.
            activityIntent.putExtra("tag_name", "adjust_widget")
            activityIntent.putExtra("extra_widget_id", appWidgetId)
            activityIntent.putExtra(WIDGET_TYPE_KEY, widgetType)
            // Do this to prevent this Intent from being matched to another Intent.
            activityIntent.data = Uri.parse(activityIntent.toUri(Intent.URI_INTENT_SCHEME))
            // PendingIntent matching ignores extras but compares data, so the unique URI gives
            // each widget its own PendingIntent despite the shared request code 0;
            // FLAG_UPDATE_CURRENT refreshes the extras of a matching one.
            return PendingIntentHelper.getActivityCompat(context, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        }
    }
    
}
