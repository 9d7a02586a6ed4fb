/*
 * Shows a floating list of apps positioned next to the bounds the launching intent came from, and
 * lets the user drag entries into a new order. init reads the anchor rectangle and popup id, loads
 * the stored popup off the main thread, then bindPopup fills the RecyclerView and schedules
 * positioning once the view has a size. Drags through PopupTouchCallback reorder selectedPackages
 * using shownIndexes. onPause writes that order back through PopupDao, using the entity that
 * bindPopup stored in actionListener.style.
 */
package me.sysavan.widgetx.ui.popups

import com.google.gson.Gson
import app.adapter.AppPopupAdapter
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Rect
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.widget3.PopupDao
import app.entity.PopupEntity
import app.event.EventBusHelper
import app.event.PopupUpdatedEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.layout.LayoutManagers
import me.sysavan.base.BaseActivity
import me.sysavan.base.adapter.RecyclerAdapter
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.ActivitySimplePopupBinding
import app.widget4.AppInfo
import app.io.DensityUtils
import app.util.PopupBackgroundHelper
import app.view.visible
import java.util.Collections

class SimplePopupActivity : BaseActivity() {
    /**
     * Built on first use, which only the fallback branch of bindPopup triggers. Packages with
     * FLAG_SYSTEM set are dropped.
     */
    private val installedPackages2 by lazy {
        packageManager.getInstalledPackages(0)
            .filter { (it.applicationInfo!!.flags and ApplicationInfo.FLAG_SYSTEM) == 0 }
    }

    private lateinit var binding: ActivitySimplePopupBinding
    private var popupId = -1L
    private var initialized = false
    /**
     * Holds the popup's saved package list in stored order, including packages that could not be
     * resolved, so the saved list keeps them.
     */
    private val selectedPackages = arrayListOf<String>()
    /**
     * Maps each adapter position to the index of that row's package in selectedPackages. It is
     * filled only for packages that getPackageInfo resolved.
     */
    private val shownIndexes = arrayListOf<Int>()
    private var reordered = false

    /**
     * A row or column count of 1 gets a linear manager. Any other count becomes the span count of
     * a grid in the popup's direction.
     */
    private fun createLayoutManager(popup: PopupEntity) = if (popup.isHorizontal()) {
        if (popup.row == 1) LayoutManagers.newHorizontalLinear(this)
        else LayoutManagers.newHorizontalGrid(this, popup.row)
    } else {
        if (popup.column == 1) LayoutManagers.newVerticalLinear(this)
        else LayoutManagers.newGrid(this, popup.column)
    }

    /**
     * Posted so that layoutPopup has been measured and its height and width are real.
     */
    private fun schedulePositioning(rect: Rect, popup: PopupEntity) {
        binding.layoutPopup.post {
            // 定位到Anchor
            val rootLayoutLp = binding.layoutPopup.layoutParams
            if (rootLayoutLp is ViewGroup.MarginLayoutParams) {
                if ((popup.gravity and Gravity.BOTTOM) == Gravity.BOTTOM) {
                    // If the popup is taller than the space above the anchor, it is pinned by its
                    // bottom margin instead. A vertical list then scrolls to its last item.
                    if (binding.layoutPopup.height > rect.top) {
                        rootLayoutLp.topMargin = 0
                        rootLayoutLp.bottomMargin = DensityUtils.screenHeight(this) - rect.top + popup.offsetY
                        if (!popup.isHorizontal()) binding.rvPopup.scrollToPosition(adapter.itemCount - 1)
                    } else {
                        rootLayoutLp.bottomMargin = 0
                        rootLayoutLp.topMargin = rect.top - binding.layoutPopup.height + popup.offsetY
                    }
                } else {
                    rootLayoutLp.topMargin = rect.bottom
                    rootLayoutLp.bottomMargin = 0
                }

                if (binding.layoutPopup.width < DensityUtils.screenWidth(this)) {
                    // Centers the popup on the anchor plus offsetX and clamps it at the left edge.
                    // For example, left 100, anchor width 200, popup width 300 and offsetX 0 give
                    // 100 + 100 - 150 = 50.
                    rootLayoutLp.leftMargin = (rect.left + popup.offsetX + rect.width() / 2 - binding.layoutPopup.width / 2).coerceAtLeast(0)
                    rootLayoutLp.setMarginStart((rect.left + popup.offsetX + rect.width() / 2 - binding.layoutPopup.width / 2).coerceAtLeast(0))
                }
                binding.layoutPopup.layoutParams = rootLayoutLp
                binding.layoutPopup.visible()
                // Posted again so the background is applied after the new margins have been laid
                // out.
                binding.layoutPopup.post {
                    PopupBackgroundHelper.applyPopupBackground(popup, binding.layoutPopup)
                }
            }
        }
    }

    private fun bindPopup(popup: PopupEntity, rect: Rect): Boolean {
        binding.rvPopup.adapter = adapter
        binding.rvPopup.layoutManager = createLayoutManager(popup)
        val actions = popup.packages(Gson())
        // With no saved packages, the first five non-system installed apps are shown instead.
        // selectedPackages and shownIndexes then stay empty.
        val models = if (actions.isNullOrEmpty()) {
            installedPackages2.take(5).map {
                AppInfo(it)
                    .also { model -> model.label = it.applicationInfo!!.loadLabel(packageManager).toString() }
            }
        } else {
            selectedPackages.addAll(actions)
            actions
                .mapIndexed { index, pkg ->
                    try {
                        val packageInfo = packageManager.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES)
                        // Only resolved packages record their index. If b is missing from a, b, c,
                        // then shownIndexes is 0, 2 while the rows show a and c.
                        shownIndexes.add(index)
                        AppInfo(packageInfo)
                            .also { model -> model.label = packageInfo.applicationInfo!!.loadLabel(packageManager).toString() }
                    } catch (e: Exception) {
                        null
                    }
                }
                .filterNotNull()
        }
        // Keeps the entity so that onPause can save the reordered list into it.
        actionListener.style = popup
        adapter.setModels(models)
        schedulePositioning(rect, popup)

        binding.root.setOnClickListener {
            finishAndRemoveTask()
            overridePendingTransition(0, 0)
        }
        binding.root.setOnLongClickListener {
            PopupEditActivity.launch(this, popup.id ?: -1)
            finishAndRemoveTask()
            true
        }
        return false
    }

    private fun init() {
        // Without source bounds, a default rectangle is used. The rectangle is shifted up by the
        // status bar height, which moves it into the coordinates of the popup's margins.
        val rect = intent.sourceBounds ?: Rect(0, 0, 100, 100)
        rect.offset(0, -DensityUtils.statusBarHeight(this))

        popupId = intent.getLongExtra(POPUP_ID_EXTRA, -1L)

        // 更新UI
        GlobalScope.launch(Dispatchers.Main) {
            // When no popup matches the id, including the default of -1, the activity simply
            // finishes.
            val popup = withContext(Dispatchers.IO) { PopupDao().getPopupById(popupId) }
            if (popup == null) {
                finish()
            } else {
                bindPopup(popup, rect)
            }
        }
    }

    inner class PopupTouchCallback : ItemTouchHelper.Callback() {
        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}

        override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
            return makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT, 0)
        }

        override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
            val fromPosition = viewHolder.adapterPosition
            val toPosition = target.adapterPosition
            // Only shown entries of selectedPackages may swap. With the fallback list,
            // selectedPackages is empty, so no move happens and reordered stays false.
            return if (fromPosition < shownIndexes.size && toPosition < shownIndexes.size) {
                // The adapter shifts every row in between, so the entries move one step at a time.
                val steps = if (fromPosition < toPosition) fromPosition until toPosition else (toPosition until fromPosition).reversed()
                // With shownIndexes 0, 2, moving row 0 to row 1 swaps selectedPackages[0] and
                // selectedPackages[2]. Unresolved entries stay in their slots.
                for (i in steps) Collections.swap(selectedPackages, shownIndexes[i], shownIndexes[i + 1])
                adapter.notifyItemMoved(fromPosition, toPosition)
                reordered = true
                true
            } else false
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(0, 0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_simple_popup)
        init()
        initialized = true

        val callback = PopupTouchCallback()
        val itemTouchHelper = ItemTouchHelper(callback)
        itemTouchHelper.attachToRecyclerView(binding.rvPopup)
    }

    override fun onPause() {
        super.onPause()
        // Saves only after a successful drag, so a popup that was only opened is never rewritten.
        if (reordered) {
            GlobalScope.launch(Dispatchers.IO) {
                // This is null if bindPopup never ran, for example when the popup load has not
                // finished.
                val popup = actionListener.style ?: return@launch
                // The actions are stored as a JSON array of package names, including those that
                // were not shown.
                popup.actions = Gson().toJson(selectedPackages)
                PopupDao().updatePopup(popup)
                EventBusHelper.post(PopupUpdatedEvent())
            }
        }
    }

    /**
     * This initializer and the adapter's initializer run at construction, before onCreate, so
     * bindPopup can use both.
     */
    private val actionListener = AppPopupAdapter(null, object : AppPopupAdapter.AppClickListener {
        override fun onLongClick(data: AppInfo): Boolean {
            // Long-pressing an item opens the editor only for the fallback list. The press is
            // consumed either way.
            if (selectedPackages.isEmpty()) {
                PopupEditActivity.launch(this@SimplePopupActivity, popupId)
                finishAndRemoveTask()
            }
            return true
        }

        override fun onClick(data: AppInfo) {
            val packageName = data.packageInfo.packageName
            // Apps without a launch intent are skipped, any launch exception is ignored, and the
            // popup closes in every case.
            try {
                packageManager.getLaunchIntentForPackage(packageName)
                    ?.apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    ?.let { startActivity(it) }
            } catch (ignored: Exception) {
            }
            finishAndRemoveTask()
        }
    })
    /**
     * The adapter renders rows through the registered actionListener.
     */
    private val adapter = RecyclerAdapter().apply {
        register(actionListener)
    }

    companion object {
        const val POPUP_ID_EXTRA = "popup_id"
    }

}
