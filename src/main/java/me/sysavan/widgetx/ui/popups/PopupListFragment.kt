/*
 * Shows all popups in a two-column grid and, when hosted by SelectorActivity, hands the id of a
 * chosen or newly created popup back to the caller as the activity result. refresh loads popups on
 * the IO dispatcher, then assigns them to the shared RecyclerAdapter on the main thread. A
 * PopupUpdatedEvent triggers refresh, but only between onStart and onStop, while the fragment is
 * registered on the event bus.
 */
package me.sysavan.widgetx.ui.popups

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import app.adapter.AddPopupAdapter
import app.adapter.PopupAdapter
import app.entity.PopupEntity
import app.event.EventBusHelper
import app.event.PopupUpdatedEvent
import app.layout.LayoutManagers
import app.prefs.putBoolean2 as putBoolean
import app.widget3.PopupDao
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.sysavan.base.BaseActivity
import me.sysavan.base.BaseFragment
import me.sysavan.base.adapter.RecyclerAdapter
import me.sysavan.base.databinding.FragmentListBinding
import me.sysavan.widgetx.R
import me.sysavan.widgetx.ui.common.SelectorActivity
import org.greenrobot.eventbus.Subscribe

class PopupListFragment : BaseFragment<BaseActivity, FragmentListBinding>() {
    private val repository = PopupDao()
    private val adapter = RecyclerAdapter().apply {
        register(PopupAdapter(object : PopupAdapter.PackageSelectListener {
            override fun onSelect(popupEntity: PopupEntity) {
                if (isSelectorMode()) {
                    val intent = Intent()
                    intent.putExtra(EXTRA_POPUP_ID, popupEntity.id)
                    hostActivity.setResult(Activity.RESULT_OK, intent)
                    hostActivity.finish()
                } else {
                    // A popup with a null id is ignored, because the elvis return leaves onSelect
                    // without launching the editor.
                    PopupEditActivity.launchForResult(this@PopupListFragment, popupEntity.id ?: return)
                    registerResultAction(23) { isOK, _ ->

                    }
                }
            }
        }))
        // if selector mode, only show one more item to add
        register(AddPopupAdapter {
            // Outside selector mode, tapping the add item does nothing.
            if (isSelectorMode()) {
                GlobalScope.launch(Dispatchers.Main) {
                    val entity = withContext(Dispatchers.IO) {
                        repository.addDefaultPopup()
                    }
                    // The "popup_enable" preference is set only after the default popup has been
                    // inserted, and before its id is returned.
                    putBoolean("popup_enable", true)
                    val intent = Intent()
                    intent.putExtra(EXTRA_POPUP_ID, entity.id)
                    hostActivity.setResult(Activity.RESULT_OK, intent)
                    hostActivity.finish()
                }
            }
        })
    }

    override fun setupViews(savedInstanceState: Bundle?) {
        val activity = requireContext()
        // The adapter must be attached before refresh runs, so that the loaded models have a view
        // to fill.
        binding.recyclerView.adapter = adapter
        binding.recyclerView.layoutManager =
            LayoutManagers.newGrid(activity, 2)
        refresh()
    }

    @Subscribe
    fun onEvent(event: PopupUpdatedEvent) {
        refresh()
    }

    override fun onStart() {
        super.onStart()
        EventBusHelper.register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBusHelper.unregister(this)
    }

    private fun isSelectorMode(): Boolean {
        // Returns false when the fragment has no activity, so a detached fragment behaves as if it
        // were not in selector mode.
        return activity is SelectorActivity
    }

    private fun refresh() {
        GlobalScope.launch(Dispatchers.Main) {
            val popups = withContext(Dispatchers.IO) {
                PopupDao().getAllPopups()
            }
            if (isSelectorMode()) {
                // Appending a single Unit model gives exactly one trailing entry after the popups,
                // for the add item.
                adapter.models = popups + listOf(Unit)
            } else {
                adapter.models = popups
            }
        }
    }

    override fun getLayoutId() = R.layout.fragment_list

    companion object {
        @JvmStatic
        fun newInstance() = PopupListFragment()

        const val EXTRA_POPUP_ID = "popup_id"

        fun getPopupId(intent: Intent): Long {
            // Returns -1 when the intent carries no popup id.
            return intent.getLongExtra(EXTRA_POPUP_ID, -1)
        }
    }
}
