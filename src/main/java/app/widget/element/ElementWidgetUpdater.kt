/*
 * Builds the RemoteViews for an element widget from its stored entity. createViews starts from the
 * padded layout, sets the background and widget bitmaps drawn by ElementWidget, then overlays one
 * clickable transparent image per element that has an action, placed by addElementAction using the
 * scale between the measured widget size and the design size. The main image's click opens the
 * adjust screen in adjust mode, the measure screen while sizes are unknown, and otherwise the
 * widget's own parsed action. Without an appWidgetId only the padding is applied.
 */
package app.widget.element

import android.content.Context
import android.graphics.Bitmap
import android.graphics.RectF
import android.widget.RemoteViews

import app.entity.Element2
import app.entity.ElementWidgetEntity
import app.entity.WidgetAction
import app.prefs.getBoolean
import app.util.createPendingIntent
import app.util.parseAction

import kotlin.math.min

import me.sysavan.widgetx.R
import me.sysavan.widgetx.ui.common.fragments.AdjustWidgetFragment
import me.sysavan.widgetx.ui.common.fragments.ElementWidgetMeasureFragment
import me.sysavan.widgetx.widget.element.ElementWidget

/**
 * Element挂件更新
 */
class ElementWidgetUpdater(
    val context: Context,
    private val elementWidget: ElementWidgetEntity
) {

    /**
     * Each null padding side falls back to 0.
     */
    fun createPaddedViews(): RemoteViews {
        return RemoteViews(context.packageName, R.layout.layout_element_widget).apply {
            setViewPadding(
                R.id.layout,
                elementWidget.paddingStart ?: 0,
                elementWidget.paddingTop ?: 0,
                elementWidget.paddingEnd ?: 0,
                elementWidget.paddingBottom ?: 0
            )
        }
    }

    fun createViews(): RemoteViews {
        val views = createPaddedViews()
        val appWidgetId = elementWidget.appWidgetId
        // When appWidgetId is null the method returns the padded views with no bitmaps or click
        // handlers.
        if (appWidgetId != null) {
            // Clears the overlay container before this pass adds its per-element overlays.
            views.removeAllViews(R.id.layout_actions)
            ElementWidget.apply {
                createBackgroundBitmap(context, elementWidget)?.let {
                    views.setImageViewBitmap(R.id.iv_background, it)
                }
                views.setImageViewBitmap(R.id.iv, createWidgetBitmap(context, elementWidget))
                var hasUnmeasuredAction = false
                elementWidget.getElements().forEach { element ->
                    // 遍历元素，存在有效的action
                    element.action()?.let {
                        // Overlays are only placed once the widget has a positive measured size;
                        // otherwise the element is flagged as unmeasured.
                        if (elementWidget.widgetHeightNonNull() > 0 && elementWidget.widgetWidthNonNull() > 0) {
                            // 测量后缩放后的比例，方便计算元素实际大小以及定位
                            val ratio = min(
                                elementWidget.widgetWidthNonNull().toFloat() / elementWidget.width,
                                elementWidget.widgetHeightNonNull().toFloat() / elementWidget.height
                            )
                            addElementAction(it, element, views, ratio)
                        } else {
                            hasUnmeasuredAction = true
                        }
                    }
                }
                // Also true with no actions at all when the measured height or the design height
                // is not positive.
                val shouldJumpToMeasureFragment =
                    (hasUnmeasuredAction || elementWidget.widgetHeightNonNull() <= 0 || elementWidget.height <= 0)
                // Adjust mode takes priority over both the measure screen and the widget's own
                // action.
                if (getBoolean("adjust_mode", false)) {
                    // 调整模式
                    views.setOnClickPendingIntent(
                        R.id.iv,
                        AdjustWidgetFragment.createPendingIntent(context, appWidgetId, "element")
                    )
                } else {
                    if (shouldJumpToMeasureFragment) {
                        // 尚未测量时跳转到测量页面
                        views.setOnClickPendingIntent(
                            R.id.iv,
                            ElementWidgetMeasureFragment.createPendingIntent(context, appWidgetId)
                        )
                    } else {
                        // 松手点击动作
                        val action2 = elementWidget.action.parseAction()
                        // An action of type 9 gets the widget id as its data string before its
                        // intent is built.
                        val shouldSetExtraData =
                            action2?.type == 9
                        if (shouldSetExtraData) {
                            action2?.data = appWidgetId.toString()
                        }
                        // createPendingIntent is called on the possibly null parsed action, and
                        // only a non-null result is attached.
                        action2.createPendingIntent(context)?.let {
                            views.setOnClickPendingIntent(R.id.iv, it)
                        }
                    }
                }
            }
        }
        return views
    }

    /**
     * 根据元素度量布局
     */
    fun addElementAction(
        action: WidgetAction,
        e: Element2,
        views: RemoteViews,
        ratio: Float
    ) {
        val rect = RemoteViews(context.packageName, R.layout.layout_element_action).apply {
            val rect = e.elementManager.getClipRect() ?: RectF()
            // The ALPHA_8 bitmap only sizes the hit area, e.g. a 100x40 clip at ratio 0.5 gives
            // 50x20; coerceAtLeast(1) keeps both sides positive, as createBitmap rejects zero
            // sizes.
            val bitmap = Bitmap.createBitmap(
                (rect.width() * ratio).toInt().coerceAtLeast(1),
                (rect.height() * ratio).toInt().coerceAtLeast(1),
                Bitmap.Config.ALPHA_8
            )
            // Integer letterbox offsets, e.g. widget 300x200 and design 600x300: scaledHeight 150
            // gives paddingTop 25, scaledWidth 400 exceeds 300 so paddingStart is clamped to 0.
            val scaledHeight =
                elementWidget.widgetWidthNonNull() * elementWidget.height / elementWidget.width
            val paddingTop =
                ((elementWidget.widgetHeightNonNull() - scaledHeight).coerceAtLeast(0)) / 2
            val scaledWidth =
                elementWidget.widgetHeightNonNull() * elementWidget.width / elementWidget.height
            val paddingStart =
                ((elementWidget.widgetWidthNonNull() - scaledWidth).coerceAtLeast(0)) / 2

            // Start and top padding place the overlay at the letterbox offset plus the scaled clip
            // origin; the bitmap itself sets its size.
            setViewPadding(
                R.id.layout_action,
                paddingStart + (rect.left * ratio).toInt(),
                paddingTop + (rect.top * ratio).toInt(),
                0,
                0
            )

            setImageViewBitmap(R.id.iv_action, bitmap)
            setOnClickPendingIntent(R.id.iv_action, action.createPendingIntent(context))
        }
        // Overlays are appended in the order getElements returns them.
        views.addView(R.id.layout_actions, rect)
    }
}
