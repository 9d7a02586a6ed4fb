/*
 * Lets the user edit an existing fake icon widget and re-render it. setupViews configures the list
 * and toolbar. setupListeners loads the widget with its image off the main thread, then installs
 * an edit adapter whose callback calls saveWidget. saveWidget resizes the image bitmap in the
 * background, then renders the widget. onStop passes the adapter's widget to
 * deleteWidgetInTransaction, so it acts only after loading has installed the adapter.
 */
package me.sysavan.widgetx.widget.fakeicon.fragments

import android.appwidget.AppWidgetManager
import android.os.Bundle
import app.entity.FakeIconWidget2
import app.io.DensityUtils
import app.io.ImageLoader
import app.layout.LayoutManagers
import app.util.error
import app.util.toFileUri
import app.widget3.WidgetRepository3
import async.SimpleAsync
import me.sysavan.base.BaseActivity
import me.sysavan.base.BaseFragment
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.FragmentFakeIconWidgetAdjustBinding
import me.sysavan.widgetx.ui.common.adapters.FakeIconEditAdapter
import me.sysavan.widgetx.widget.fakeicon.FakeIconWidget

class FakeIconWidgetAdjustFragment :
    BaseFragment<BaseActivity, FragmentFakeIconWidgetAdjustBinding>() {

    companion object {

        const val ARG_APP_WIDGET_ID = "appWidgetId"

        @JvmStatic
        fun newInstance(appWidgetId: Int): FakeIconWidgetAdjustFragment = FakeIconWidgetAdjustFragment().apply {
            arguments = Bundle().also {
                it.putInt(ARG_APP_WIDGET_ID, appWidgetId)
            }
        }
    }

    /**
     * This repository lives as long as the fragment and is used by onStop.
     */
    private val entityState = WidgetRepository3()

    override fun setupListeners(savedInstanceState: Bundle?) {
        super.setupListeners(savedInstanceState)
        // When arguments are null, the id falls back to INVALID_APPWIDGET_ID.
        val appWidgetId = arguments?.getInt(ARG_APP_WIDGET_ID) ?: AppWidgetManager.INVALID_APPWIDGET_ID
        SimpleAsync(
            hostActivity,
            {
                WidgetRepository3().findWidgetWithImage(appWidgetId)
            }
        )
            .postResultSafely {
                binding.recyclerView.adapter = FakeIconEditAdapter(
                    requireFragmentManager(),
                    it,
                    callback = {
                        saveWidget(it)
                    }
                )
            }
            .setErrorHandler { throwable ->
                error(this@FakeIconWidgetAdjustFragment, throwable.message, throwable)
                // If loading fails, the screen has nothing to show, so it reports an error and
                // closes.
                showToast(getString(R.string.unknown_error))
                hostActivity.finish()
            }
    }

    override fun setupViews(savedInstanceState: Bundle?) {
        // The list needs this vertical layout manager before the adapter arrives from the load.
        binding.recyclerView.layoutManager = LayoutManagers.newVerticalLinear(hostActivity)
        binding.toolbar.setNavigationOnClickListener {
            hostActivity.finish()
        }
    }

    override fun onStop() {
        super.onStop()
        (binding.recyclerView.adapter as? FakeIconEditAdapter)?.let {
            // The widget is read on the main thread before the background work starts.
            val widget = it.widget
            SimpleAsync(hostActivity) {
                entityState.deleteWidgetInTransaction(widget)
            }.start()
        }
    }

    fun saveWidget(entity: FakeIconWidget2) {
        SimpleAsync(hostActivity, {
            // Only widgets with an image are resized; the target size is the entity's width and
            // height passed through dpToPx.
            entity.image?.let { image ->
                image.bitmap = ImageLoader.fetchPathResized(
                    context = hostActivity,
                    path = image.path.toFileUri(),
                    resizeX = DensityUtils.dpToPx(entity.width, resources),
                    resizeY = DensityUtils.dpToPx(entity.height, resources)
                )
            }
        }).postResultSafely {
            // This runs after the bitmap is set, so rendering sees the resized image.
            FakeIconWidget.renderWidget(
                entity,
                hostActivity,
                AppWidgetManager.getInstance(context),
                entity.appWidgetId ?: AppWidgetManager.INVALID_APPWIDGET_ID
            )
        }.setErrorHandler { throwable ->
            error(this@FakeIconWidgetAdjustFragment, throwable.message, throwable)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun getLayoutId(): Int = R.layout.fragment_fake_icon_widget_adjust
}
