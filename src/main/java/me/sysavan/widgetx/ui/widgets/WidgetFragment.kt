/*
 * Lists the widgets of every kind for one deleted flag as a grid and reloads them whenever the tab
 * becomes visible. loadWidgets queries the six stores on a background task, drops temporary rows,
 * wraps each row in the wrapper for its kind, then merges and sorts the result. On the main thread
 * it sets the grid's column count and hands the models to the adapter, with the optional banner
 * first. Subclasses change the flag, the toolbar and the empty state through the open methods, and
 * the banner is only created for the placed-widgets flag. The adapter's onFinished callback
 * removes the banner from both the field and the shown list, so later reloads leave it out.
 */
package me.sysavan.widgetx.ui.widgets

import android.os.Bundle
import android.text.SpannableStringBuilder
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import app.adapter.EmptyStateAdapter
import app.adapters.WidgetAdapterFactory
import app.layout.LayoutManagers
import app.model.BannerModel
import app.util.ColorOsBanner
import app.util.booleanToInt
import app.util.isOne
import app.widget3.WidgetRecordRepository
import app.widget3.WidgetRepository
import app.widget3.WidgetRepository2
import app.widget3.WidgetRepository3
import app.widget3.WidgetStore
import app.widget3.WidgetWithActionsStore
import app.widget4.CarouselWidgetWrapper
import app.widget4.DialogInfo
import app.widget4.ElementWidgetWrapper
import app.widget4.FakeIconWidgetWrapper
import app.widget4.GifWidgetWrapper
import app.widget4.ImageItemWrapper
import app.widget4.ImageWidgetWrapper
import app.widget4.MultiBlockWidgetWrapper
import async.SimpleAsync
import me.sysavan.base.BaseActivity
import me.sysavan.base.BaseFragment
import me.sysavan.base.adapter.RecyclerAdapter
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.FragmentWidgetBinding
import me.sysavan.widgetx.ui.MainFragment

/**
 * The widgets tab: the saved (not temporary) widgets of all six kinds whose deleted flag equals
 * getWidgetType(), last modified first. A tap opens the widget's configure screen.
 */
open class WidgetFragment : BaseFragment<BaseActivity, FragmentWidgetBinding>(),
    Toolbar.OnMenuItemClickListener {

    companion object {
        @JvmStatic
        fun create(): WidgetFragment = WidgetFragment()
    }

    /** The Color OS notice above the widgets of the tab, until one of its buttons is tapped. */
    private var banner: BannerModel? = null

    /**
     * Lazy, so it is built on first use, once hostActivity is available. The callback refers to
     * adapter itself, which works because the lazy value is already set by the time onFinished
     * runs.
     */
    private val adapter: RecyclerAdapter by lazy {
        WidgetAdapterFactory.createAdapter(hostActivity, object : WidgetAdapterFactory.Callback {
            override fun onFinished() {
                banner = null
                adapter.setModels(adapter.models.filterNot { it is BannerModel })
            }
        })
    }

    fun hostActivity(): BaseActivity = hostActivity

    open fun setupToolbar2(toolbar: Toolbar) {
        toolbar.setTitle(R.string.menu_widgets)
        toolbar.inflateMenu(R.menu.menu_widget)
        toolbar.setOnMenuItemClickListener(this)
    }

    open fun createEmptyState(): DialogInfo =
        DialogInfo(R.drawable.ic_svg_no_widget, SpannableStringBuilder(getString(R.string.widget_empty_title)))

    /**
     * The deleted flag of the widgets listed: placed widgets here, the trash in TrashFragment.
     */
    open fun getWidgetType(): Int = false.booleanToInt()

    override fun getLayoutId(): Int = R.layout.fragment_widget

    override fun setupViews(savedInstanceState: Bundle?) {
        setupToolbar2(binding.toolbar)
        // takeIf leaves banner null in a subclass that lists another flag, such as the trash.
        banner = ColorOsBanner.createBanner(hostActivity).takeIf { getWidgetType() == false.booleanToInt() }
        adapter.setEmptyBinder(EmptyStateAdapter(createEmptyState()))
        binding.recyclerView.adapter = adapter
    }

    /**
     * Reloads on each return, so changes made in a configure screen show.
     */
    override fun onResume() {
        super.onResume()
        // Together with onHiddenChanged, this covers both a return from another screen and a tab
        // switch.
        loadWidgets()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Hide and show switches do not call onResume, so the list is reloaded here when the tab
        // shows again.
        if (!hidden) loadWidgets()
    }

    fun loadWidgets() {
        // Read on the main thread before the task starts, so the background block uses the flag as
        // it was at call time.
        val deleted = getWidgetType()
        SimpleAsync(hostActivity) {
            // Image rows whose imageType is 2 get ImageItemWrapper, and all other image rows get
            // ImageWidgetWrapper. For example, rows modified at 5, 9 and 7 come out in the order
            // 9, 7, 5, whatever their kind.
            listOf(
                WidgetStore().getImageWidgets(deleted).filterNot { it.temp.isOne() }
                    .map { if (it.imageType == 2) ImageItemWrapper(it) else ImageWidgetWrapper(it) },
                WidgetRecordRepository().listRecords(deleted).filterNot { it.temp.isOne() }.map { GifWidgetWrapper(it) },
                WidgetRepository().loadWidgets(deleted).filterNot { it.temp.isOne() }.map { CarouselWidgetWrapper(it) },
                WidgetWithActionsStore().getMultiBlockWidgets(deleted).filterNot { it.temp.isOne() }
                    .map { MultiBlockWidgetWrapper(it) },
                WidgetRepository2().listWidgets(deleted).filterNot { it.temp.isOne() }.map { ElementWidgetWrapper(it) },
                WidgetRepository3().listWidgets(deleted).filterNot { it.temp.isOne() }.map { FakeIconWidgetWrapper(it) }
            ).flatten().sortedByDescending { it.getModifyTime() }
        }.postResultSafely {
            // Two columns of widgets; the empty state takes the whole width.
            binding.recyclerView.layoutManager = LayoutManagers.newGrid(hostActivity, if (it.isEmpty()) 1 else 2)
            // listOfNotNull puts the banner first only while it exists. With no widgets the grid
            // has one column even when the banner is shown.
            adapter.setModels(listOfNotNull(banner) + it)
        }.setErrorHandler {
            // Falls back to a generic message when the exception carries none.
            showToast(it.message ?: getString(R.string.unknown_error))
        }
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_trash -> TrashFragment.showIn(this)
            // Does nothing when this fragment is not inside a MainFragment.
            R.id.menu_adjust -> (parentFragment as? MainFragment)?.enterAdjustMode()
        }
        // Every click is reported as handled.
        return true
    }
}
