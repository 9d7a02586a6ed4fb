/*
 * Edits the padding of one image widget and redraws it on the home screen after each change.
 * bindPanel fetches the entity from WidgetStore through SimpleAsync, remembers it in widget and
 * shows its four paddings on the panels. Each padding setter then writes one side into that entity
 * and calls saveAndRefresh, which stores the entity and asks ImageWidget to redraw that app
 * widget. The entity must be loaded by bindPanel before any setter can change it.
 */
package widget.adjust

import android.appwidget.AppWidgetManager
import android.content.Context
import app.entity.ImageWidgetEntity
import app.util.Logger as AppLogger
import app.util.showToast
import app.util.showToastText
import app.widget3.WidgetStore
import async.SimpleAsync
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.FragmentAdjustWidgetBinding
import me.sysavan.widgetx.ui.common.fragments.AdjustWidgetFragment
import me.sysavan.widgetx.widget.image.ImageWidget

/**
 * 图片小部件的适配
 */
class ImageWidgetAdjuster : AdjustWidgetFragment.AdjustController {
    /**
     * Set only once bindPanel's fetch succeeds, so setters called earlier leave every padding
     * unchanged.
     */
    lateinit var widget: ImageWidgetEntity
    private val store = WidgetStore()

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
     * The callback gets true after the four panels show the loaded values, or false along with a
     * toast of the failure message.
     */
    override fun bindPanel(
        widgetId: Int,
        context: Context,
        binding: FragmentAdjustWidgetBinding,
        callback: (Boolean) -> Unit,
    ) {
        SimpleAsync(
            context,
            { store.getImageWidget(widgetId) }
        ).postResultSafely {
            widget = it
            // Null paddings are shown as 0, for example a null paddingTop gives 0 on the top
            // panel.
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
                // Stores the whole entity, so one setter call saves all four paddings as they are
                // held in memory.
                store.updateImageWidget(widget)
            })
            .postResultSafely {
                val appWidgetManager = AppWidgetManager.getInstance(context)
                val widgetId = widget.appWidgetId
                // Without an app widget id there is no widget to redraw, so the error is logged
                // and a generic error toast is shown.
                if (widgetId == null) {
                    AppLogger.error(javaClass, "saveAndRefreshWidget appWidgetId is null")
                    showToast(context, R.string.unknown_error)
                } else {
                    ImageWidget.updateWidget(context, appWidgetManager, widgetId)
                }
            }.setErrorHandler { }
    }

}
