/*
 * Builds one RecyclerAdapter for a mixed list of widget items, registering a separate delegate for
 * each item kind. Clicks on widget items build a scene-transition bundle from the tapped view and
 * pass it, with the item's widget data, to that kind's configure activity. The banner delegate
 * sends its two buttons to the optional Callback, and its left button first opens the feedback
 * screen. Each call returns a new adapter whose lambdas capture the given activity and callback.
 */
package app.adapters

import androidx.core.app.ActivityOptionsCompat
import androidx.core.util.Pair
import app.adapter.AdvancedImageAdapter
import app.adapter.BannerAdapter
import app.adapter.CarouselImageDelegate
import app.adapter.FakeIconAdapter
import app.adapter.GifWidgetAdapter
import app.adapter.ImageWidgetAdapter
import app.adapter.ImageWidgetAdapter3
import app.adapter.LongPictureAdapter
import app.model.BannerModel
import me.sysavan.base.BaseActivity
import me.sysavan.base.adapter.RecyclerAdapter
import me.sysavan.widgetx.ui.common.CommonActivity
import me.sysavan.widgetx.ui.common.fragments.ExportPreviewFragment
import me.sysavan.widgetx.widget.carousel.CarouselWidgetConfigureActivity
import me.sysavan.widgetx.widget.element.ElementWidgetConfigureActivity
import me.sysavan.widgetx.widget.fakeicon.FakeIconWidgetConfigureActivity
import me.sysavan.widgetx.widget.gif.GifWidgetConfigureActivity
import me.sysavan.widgetx.widget.image.ImageWidgetConfigureActivity
import me.sysavan.widgetx.widget.longpic.LongPictureWidgetConfigureActivity
import me.sysavan.widgetx.widget.multiblock.MultiBlockConfigureActivity

object WidgetAdapterFactory {

    /**
     * The callback is optional. When it is null, the banner buttons still run their own actions
     * but notify no one.
     */
    fun createAdapter(activity: BaseActivity, callback: Callback? = null): RecyclerAdapter {
        return RecyclerAdapter().apply {
            // Stable ids let RecyclerView keep each row's identity across data changes. This only
            // works if RecyclerAdapter reports a fixed id for each item.
            setHasStableIds(true)

            // Each item opens its configure screen with a shared element transition named after the widget id
            register(ImageWidgetAdapter3 { item, _, iv ->
                activity
                    .run {
                        // The bundle is built first and passed on through also, so the launch
                        // always gets these options. For appWidgetId 42, the tapped view is paired
                        // with the name "42".
                        ActivityOptionsCompat.makeSceneTransitionAnimation(
                            this, Pair.create(
                                iv,
                                item.entity.appWidgetId.toString()
                            )
                        ).toBundle()
                    }
                    .also {
                        // The options bundle arrives here as it, next to the entity and the
                        // activity that started the launch.
                        ImageWidgetConfigureActivity.start(item.entity, activity, it)
                    }
            })
            // Long-picture items follow the same pattern as image items, but open their own
            // configure screen.
            register(LongPictureAdapter { item, _, iv ->
                activity
                    .run {
                        ActivityOptionsCompat.makeSceneTransitionAnimation(
                            this, Pair.create(
                                iv,
                                item.entity.appWidgetId.toString()
                            )
                        ).toBundle()
                    }
                    .also {
                        LongPictureWidgetConfigureActivity.start(item.entity, activity, it)
                    }
            })
            // GIF widget items use the same transition naming and open the GIF configure screen.
            register(GifWidgetAdapter { item, _, iv ->
                activity
                    .run {
                        ActivityOptionsCompat.makeSceneTransitionAnimation(
                            this, Pair.create(
                                iv,
                                item.entity.appWidgetId.toString()
                            )
                        ).toBundle()
                    }
                    .also {
                        GifWidgetConfigureActivity.start(item.entity, activity, it)
                    }
            })
            // Carousel items are handled the same way, but open the carousel configure screen.
            register(CarouselImageDelegate { item, _, iv ->
                activity
                    .run {
                        ActivityOptionsCompat.makeSceneTransitionAnimation(
                            this, Pair.create(
                                iv,
                                item.entity.appWidgetId.toString()
                            )
                        ).toBundle()
                    }
                    .also {
                        CarouselWidgetConfigureActivity.start(item.entity, activity, it)
                    }
            })
            // Multi-block items hold their widget in multiBlockWidget rather than entity. Both the
            // transition name and the launch read from that field.
            register(AdvancedImageAdapter { item, _, iv ->
                activity
                    .run {
                        ActivityOptionsCompat.makeSceneTransitionAnimation(
                            this, Pair.create(
                                iv,
                                item.multiBlockWidget.appWidgetId.toString()
                            )
                        ).toBundle()
                    }
                    .also {
                        MultiBlockConfigureActivity.start(item.multiBlockWidget, activity, it)
                    }
            })
            // This delegate takes two handlers. The first opens an export preview for the element
            // widget; the second opens the configure screen with the usual transition.
            register(ImageWidgetAdapter(
                { item, _, _ ->
                    if (item.elementWidgetEntity.id != null) ExportPreviewFragment.launchWithPair(
                        activity,
                        ExportPreviewFragment.WidgetPair(item.elementWidgetEntity.id!!, "element")
                    )
                },
                { item, _, iv ->
                    activity
                        .run {
                            // Only the second handler builds a transition, so the export preview
                            // opens without a shared element.
                            ActivityOptionsCompat.makeSceneTransitionAnimation(
                                this, Pair.create(
                                    iv,
                                    item.entity.appWidgetId.toString()
                                )
                            ).toBundle()
                        }
                        .also {
                            // The entity passed here is item.entity, not item.elementWidgetEntity,
                            // which is used only for the export preview.
                            ElementWidgetConfigureActivity.start(item.entity, activity, it)
                        }
                }
            ))
            // Fake-icon items open the fake-icon configure screen with the same transition setup.
            register(FakeIconAdapter { item, _, iv ->
                activity
                    .run {
                        ActivityOptionsCompat.makeSceneTransitionAnimation(
                            this, Pair.create(
                                iv,
                                item.entity.appWidgetId.toString()
                            )
                        ).toBundle()
                    }
                    .also {
                        FakeIconWidgetConfigureActivity.start(item.entity, activity, it)
                    }
            })
            register(BannerAdapter(object : BannerAdapter.BannerListener {
                // The feedback screen is started before the callback runs, so it opens even if
                // onFinished tears down the caller.
                override fun onLeftClick(data: BannerModel) {
                    CommonActivity.start(activity, "FeedbackFragment")
                    callback?.onFinished()
                }

                // The right button opens nothing; it only reports that the banner is done.
                override fun onRightClick(data: BannerModel) {
                    callback?.onFinished()
                }
            }))
        }
    }

    /**
     * The caller implements this to react once either banner button has been pressed.
     */
    interface Callback {
        fun onFinished()
    }
}
