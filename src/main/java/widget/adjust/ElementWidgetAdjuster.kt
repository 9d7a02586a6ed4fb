/*
 * Edits the padding of one element widget and keeps the home-screen widget in step with it.
 * bindPanel loads the entity from WidgetRepository2 off the caller's path, keeps it in widget and
 * fills the four padding panels. After that, each padding setter changes one side of the entity
 * and calls saveAndRefresh, which stores the whole entity and then asks ElementWidget to redraw
 * that app widget. The setters depend on bindPanel having finished first.
 */
package widget.adjust

import android.appwidget.AppWidgetManager
import android.content.Context
import app.entity.ElementWidgetEntity
import app.util.Logger as AppLogger
import app.util.showToast
import app.util.showToastText
import app.widget3.WidgetRepository2
import async.SimpleAsync
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.FragmentAdjustWidgetBinding
import me.sysavan.widgetx.ui.common.fragments.AdjustWidgetFragment
import me.sysavan.widgetx.widget.element.ElementWidget

/**
 * 元素小部件的适配
 */
class ElementWidgetAdjuster : AdjustWidgetFragment.AdjustController {
    /**
     * Assigned only in bindPanel's success handler, so a setter called before loading ends changes
     * no padding.
     */
    lateinit var widget: ElementWidgetEntity
    private val store = WidgetRepository2()

    override fun setLeftPadding(context: Context, padding: Int) {
        if (::widget.isInitialized) {
            widget.paddingStart = padding
        }
        saveAndRefresh(context)
    }

    override fun setRightPadding(context: Context, padding: Int) {
        if (::widget.isInitialized) {
            widget.paddingEnd = padding
        }
        saveAndRefresh(context)
    }

    override fun setBottomPadding(context: Context, padding: Int) {
        if (::widget.isInitialized) {
            widget.paddingBottom = padding
        }
        saveAndRefresh(context)
    }

    /**
     * Reports through callback whether the entity loaded, true after the panels are filled and
     * false with a toast of the error message otherwise.
     */
    override fun bindPanel(
        widgetId: Int,
        context: Context,
        binding: FragmentAdjustWidgetBinding,
        callback: (Boolean) -> Unit,
    ) {
        SimpleAsync(
            context,
            { store.findWidgetWithElements(widgetId) }
        ).postResultSafely {
            widget = it
            // A missing padding shows as 0, so an entity whose paddingStart is null puts 0 on the
            // left panel.
            binding.layoutLeft.layoutPanel.controller.applyValue(it.paddingStart ?: 0)
            binding.layoutRight.layoutPanel.controller.applyValue(it.paddingEnd ?: 0)
            binding.layoutTop.layoutPanel.controller.applyValue(it.paddingTop ?: 0)
            binding.layoutBottom.layoutPanel.controller.applyValue(it.paddingBottom ?: 0)
            callback(true)
        }.setErrorHandler {
            callback(false)
            showToastText(context, it.message.toString())
        }
    }

    override fun setTopPadding(context: Context, padding: Int) {
        if (::widget.isInitialized) {
            widget.paddingTop = padding
        }
        saveAndRefresh(context)
    }

    private fun saveAndRefresh(context: Context) {
        SimpleAsync(context,
            {
                // The reset runs in the same block as the store update, so every saved padding
                // change also stores both sizes as -1.
                widget.widgetHeight = -1
                widget.widgetWidth = -1
                store.updateWidget(widget)
            })
            .postResultSafely {
                val appWidgetManager = AppWidgetManager.getInstance(context)
                val widgetId = widget.appWidgetId
                // The entity can be stored without an app widget id, and then there is no widget
                // to redraw, so the error is logged and shown instead.
                if (widgetId == null) {
                    AppLogger.error(javaClass, "saveAndRefreshWidget appWidgetId is null")
                    showToast(context, R.string.unknown_error)
                } else {
                    ElementWidget.updateWidget(context, appWidgetManager, widgetId)
                }
            }.setErrorHandler { }
    }

}
