/*
 * Edits one stored popup, loaded by the id in the fragment arguments. It splits installed
 * non-system apps into a grid of selected apps and a grid of available apps. Clicks move a package
 * between the grids, and drags reorder the selected grid. Each change updates selectedPackages and
 * writes it back as JSON into popupEntity.actions. The layout controls write straight into
 * popupEntity. When the host activity finishes, onStop deletes or saves the entity on an IO
 * coroutine and posts a PopupUpdatedEvent.
 */
package me.sysavan.widgetx.ui.popups

import com.google.gson.Gson
import app.adapter.AppPopupAdapter
import android.content.DialogInterface
import android.content.pm.ApplicationInfo
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.widget4.AppInfo
import app.widget3.PopupDao
import app.entity.PopupEntity
import app.event.EventBusHelper
import app.event.PopupUpdatedEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.layout.newGrid as gridLayoutManager
import me.sysavan.base.adapter.RecyclerAdapter
import me.sysavan.base.common.CommonDialogFragment
import me.sysavan.base.common.PermissionFragment
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.FragmentPopupEditBinding
import app.util.WallpaperBlurHelper
import java.util.Collections

class PopupEditFragment : PermissionFragment<PopupEditActivity, FragmentPopupEditBinding>() {
    /**
     * Set only by the dialog's positive button; onStop reads it to choose between deleting and
     * updating the popup.
     */
    private var deleteConfirmed = false
    private val saver = PopupDao()
    private val actionsBuilder = Gson()
    /**
     * Lazy, so hostActivity is read on first use rather than when the fragment is constructed.
     */
    private val packageManager by lazy { hostActivity.packageManager }

    // Installed apps without the system ones
    private val installedApps by lazy {
        // Computed once per fragment instance, so apps installed while the screen is open do not
        // appear.
        packageManager.getInstalledPackages(0)
            .filterNot { (it.applicationInfo!!.flags and ApplicationInfo.FLAG_SYSTEM) != 0 }
    }
    /**
     * Ordered package names that define the selected grid. After every click or drag it is
     * serialized into popupEntity.actions, so the stored order always matches this list.
     */
    private val selectedPackages = ArrayList<String>()
    private lateinit var popupEntity: PopupEntity
    /**
     * Renders the selected grid; setupViews sets its style to the loaded entity. A click removes
     * that package and rebuilds both grids.
     */
    private val previewHelper = AppPopupAdapter(
        Color.BLACK,
        object : AppPopupAdapter.AppClickListener {
            override fun onClick(data: AppInfo) {
                selectedPackages.remove(data.packageInfo.packageName)
                popupEntity.actions = actionsBuilder.toJson(selectedPackages)
                loadApps()
            }

            override fun onLongClick(data: AppInfo): Boolean {
                return true
            }
        })
    private val selectedAdapter = RecyclerAdapter().apply {
        register(previewHelper)
    }
    /**
     * Renders the available grid. A click appends the package to the end of selectedPackages, so
     * it shows as the last selected item.
     */
    private val availableAdapter = RecyclerAdapter().apply {
        register(AppPopupAdapter(Color.BLACK, object : AppPopupAdapter.AppClickListener {
            override fun onClick(data: AppInfo) {
                selectedPackages.add(data.packageInfo.packageName)
                popupEntity.actions = actionsBuilder.toJson(selectedPackages)
                loadApps()
                // Posted so the scroll runs after the rebuilt list is laid out and itemCount
                // already includes the new app.
                binding.root.post {
                    binding.rvSelectedApp.smoothScrollToPosition(selectedAdapter.itemCount - 1)
                }
            }

            override fun onLongClick(data: AppInfo): Boolean {
                return true
            }
        }))
    }

    /**
     * Attaches listeners only after bindEntity has set the initial values, so restoring the saved
     * state does not write back into popupEntity or re-trigger these handlers.
     */
    private fun bindControls() {
        with(binding) {
            layoutColumn.addValueListener { value, _, _ ->
                popupEntity.column = value
            }
            layoutRow.addValueListener { value, _, _ ->
                popupEntity.row = value
            }
            layoutTextSize.addValueListener { value, _, _ ->
                popupEntity.textSize = value
                // Text size changes affect every cell, so the whole selected grid is redrawn.
                selectedAdapter.notifyDataSetChanged()
            }
            layoutRadius.addValueListener { value, _, _ ->
                popupEntity.radius = value
                applyBackground(popupEntity.background)
            }
            rbHorizontal.setOnCheckedChangeListener(this@PopupEditFragment::onOrientationChanged)
            rbTextColorWhite.setOnCheckedChangeListener(this@PopupEditFragment::onTextColorChanged)

            // One listener is shared by the three background buttons; onBackgroundChanged tells
            // them apart by identity.
            val onBackgroundCheckedListener = CompoundButton.OnCheckedChangeListener(this@PopupEditFragment::onBackgroundChanged)
            rbEmpty.setOnCheckedChangeListener(onBackgroundCheckedListener)
            rbBorder.setOnCheckedChangeListener(onBackgroundCheckedListener)
            rbBlur.setOnCheckedChangeListener(onBackgroundCheckedListener)

            ItemTouchHelper(PopupTouchCallback()).attachToRecyclerView(rvSelectedApp)
            btnDelete.setOnClickListener(this@PopupEditFragment::onDeleteClick)
            // Applies the stored background once, because the radio listeners were not yet
            // attached when bindEntity checked the buttons.
            applyBackground(popupEntity.background)
        }
    }

    /**
     * Only rbHorizontal has a listener, so the false branch handles the vertical case whenever
     * horizontal is unchecked. Horizontal stores 0 and edits rows; otherwise 1 and edits columns.
     */
    private fun onOrientationChanged(compoundButton: CompoundButton, isChecked: Boolean) {
        if (isChecked) {
            popupEntity.orientation = 0
            binding.layoutRow.enable = true
            binding.layoutColumn.enable = false
        } else {
            popupEntity.orientation = 1
            binding.layoutRow.enable = false
            binding.layoutColumn.enable = true
        }
    }

    private fun onTextColorChanged(compoundButton: CompoundButton, isChecked: Boolean) {
        popupEntity.textColor = if (isChecked) Color.WHITE else Color.BLACK
        selectedAdapter.notifyDataSetChanged()
    }

    private fun onBackgroundChanged(compoundButton: CompoundButton, isChecked: Boolean) {
        // Unchecking the previous button also fires this listener; ignoring it keeps that button
        // from overwriting the value just chosen.
        if (isChecked) {
            popupEntity.background = when {
                compoundButton == binding.rbEmpty -> ""
                compoundButton == binding.rbBlur -> "blur"
                compoundButton == binding.rbBorder -> "border"
                else -> ""
            }
            applyBackground(popupEntity.background)
        }
    }

    /**
     * "border" draws a gray rounded border using the current radius; "blur" runs the blur only
     * from the permission callback; any other value, including the empty choice, clears the
     * background.
     */
    private fun applyBackground(background: String) {

        when (background) {
            "border" -> binding.rvSelectedApp.background = WallpaperBlurHelper.createRoundedBorder(Color.GRAY, popupEntity.radius)
            "blur" -> {
                checkAndRequestPermissions(
                    getString(R.string.request_external_storage_for_wallpager),
                    0,
                    emptyArray()
                ) {
                    WallpaperBlurHelper.blurBehindView(binding.rvSelectedApp, popupEntity.radius.toFloat())
                }
            }
            else -> binding.rvSelectedApp.background = null
        }
    }

    /**
     * The View parameter exists only so this can be passed as a click-listener reference.
     */
    private fun onDeleteClick(view: View) {
        showDeleteDialog()
    }

    /**
     * Rebuilds both grids from installedApps. Selected packages that are not installed simply
     * produce no row.
     */
    private fun loadApps() {
        val selectedApps = ArrayList<AppInfo>()
        val availableApps = ArrayList<AppInfo>()
        installedApps.forEach {
            val appInfo = AppInfo(it)
            appInfo.label = appInfo.packageInfo.applicationInfo!!.loadLabel(packageManager).toString()
            if (selectedPackages.contains(appInfo.packageInfo.packageName)) {
                selectedApps.add(appInfo)
            } else {
                availableApps.add(appInfo)
            }
        }
        if (availableApps.size > 1) {
            // Available apps are ordered by their loaded label.
            availableApps.sortWith(compareBy<AppInfo> { it.label })
        }
        availableAdapter.models = availableApps
        // Selected apps keep the order of selectedPackages
        selectedApps.sortWith { first, second ->
            val orderA = selectedPackages.indexOf(first.packageInfo.packageName)
            val orderB = selectedPackages.indexOf(second.packageInfo.packageName)
            orderA.compareTo(orderB)
        }
        selectedAdapter.models = selectedApps
    }

    /**
     * Pushes stored values into the views; the two layout enable flags mirror
     * onOrientationChanged.
     */
    private fun bindEntity(entity: PopupEntity) {
        with(binding) {
            layoutColumn.value = entity.column
            layoutRow.value = entity.row
            layoutTextSize.value = entity.textSize
            layoutRadius.value = entity.radius
            rbEmpty.isChecked = entity.isBackgroundEmpty()
            rbBorder.isChecked = entity.isBackgroundBorder()
            rbBlur.isChecked = entity.isBackgroundBlur()
            rbHorizontal.isChecked = entity.isHorizontal()
            rbVertical.isChecked = !entity.isHorizontal()
            rbTextColorWhite.isChecked = entity.isWhiteTextColor()
            rbTextColorBlack.isChecked = !entity.isWhiteTextColor()
            if (entity.isHorizontal()) {
                layoutRow.enable = true
                layoutColumn.enable = false
            } else {
                layoutRow.enable = false
                layoutColumn.enable = true
            }
        }
    }

    private fun showDeleteDialog() {
        val dialogFragment = CommonDialogFragment.newInstance()
        dialogFragment.setMessage(getString(R.string.delete_confirm_message))
        dialogFragment.setPositiveText(getString(R.string.delete))
        dialogFragment.setNegativeText(getString(R.string.cancel))
        // Only the positive button gets a listener here.
        dialogFragment.setPositiveListener { dialog, which -> onDeleteConfirmed(dialogFragment, dialog, which) }
        dialogFragment.show(requireFragmentManager(), null)
    }

    private fun onDeleteConfirmed(dialogFragment: CommonDialogFragment, dialog: DialogInterface, which: Int) {
        // Finishing the activity leads to onStop with isFinishing true, where this flag triggers
        // the delete.
        deleteConfirmed = true
        dialogFragment.dismissAllowingStateLoss()
        activity?.finish()
    }

    override fun setupViews(savedInstanceState: Bundle?) {
        // newInstance always stores this key; getLong returns 0 when it is missing.
        val id = requireArguments().getLong(ARG_POPUP_ID)
        GlobalScope.launch(Dispatchers.Main) {
            // The database read runs on IO and the result is handled on Main. A null entity
            // finishes the host without binding any views.
            withContext(Dispatchers.IO) { saver.getPopupById(id) }?.let { entity ->
                popupEntity = entity
                previewHelper.style = popupEntity
                // Must be filled before loadApps runs, because it decides which grid each app goes
                // to.
                selectedPackages.addAll(popupEntity.packages(actionsBuilder))
                with(binding) {
                    rvSelectedApp.adapter = selectedAdapter
                    rvUnselectedApp.adapter = availableAdapter
                    val context = requireContext()
                    // Both grids use six columns.
                    rvSelectedApp.layoutManager = context.gridLayoutManager(6)
                    rvUnselectedApp.layoutManager = context.gridLayoutManager(6)
                    loadApps()
                    bindEntity(popupEntity)
                    bindControls()
                }
            } ?: hostActivity.finish()
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_popup_edit
    }

    /**
     * Allows drag in all four directions and turns swipe off.
     */
    inner class PopupTouchCallback : ItemTouchHelper.Callback() {
        override fun getMovementFlags(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder
        ): Int {
            val dragFlags = ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
            val swipeFlags = 0
            return makeMovementFlags(dragFlags, swipeFlags)
        }

        override fun onMove(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            target: RecyclerView.ViewHolder
        ): Boolean {
            val from = viewHolder.adapterPosition
            val to = target.adapterPosition
            // Only positions inside the selected list can move. Its rows are the installed
            // entries of selectedPackages in that order (see loadApps).
            val shown = selectedPackages.filter { name -> installedApps.any { it.packageName == name } }
            // Drops moves whose start or target is outside the shown selected rows.
            if (from >= shown.size || to >= shown.size) {
                return false
            }
            val toPackage = shown[to]
            selectedPackages.remove(shown[from])
            val index = selectedPackages.indexOf(toPackage)
            // Puts the moved package before or after the target depending on direction. Example:
            // [a, b, c] with from 0 and to 2 removes a to get [b, c]; c is at index 1 and from <
            // to, so a goes to index 2, giving [b, c, a].
            selectedPackages.add(if (from < to) index + 1 else index, shown[from])
            popupEntity.actions = actionsBuilder.toJson(selectedPackages)
            // Only notifies the move instead of calling loadApps, so the dragged view keeps
            // tracking the finger.
            selectedAdapter.notifyItemMoved(from, to)
            return true

        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        }

    }

    override fun onStop() {
        super.onStop()
        // Saves only when the activity is really finishing. The isInitialized check skips cases
        // where the entity was never loaded.
        if (hostActivity.isFinishing && ::popupEntity.isInitialized) {
            GlobalScope.launch(Dispatchers.IO) {
                val dao = PopupDao()
                if (deleteConfirmed) {
                    dao.deletePopup(popupEntity)
                } else {
                    dao.updatePopup(popupEntity)
                }
                // Posted after either the delete or the update so listeners reload the stored
                // popups.
                EventBusHelper.post(PopupUpdatedEvent())
            }
        }
    }

    companion object {
        const val ARG_POPUP_ID = "popup_id"

        @JvmStatic
        fun newInstance(popupId: Long): PopupEditFragment {
            val args = Bundle()
            args.putLong(ARG_POPUP_ID, popupId)
            val fragment = PopupEditFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
