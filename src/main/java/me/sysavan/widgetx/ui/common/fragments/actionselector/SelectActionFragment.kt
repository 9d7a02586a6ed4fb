/*
 * Shows a tabbed pager of action sources from which the user picks a widget action. Stored actions
 * are loaded off the main thread and grouped by type. They are then used to build the tab list,
 * after which the pager, tab titles and starting page are set up. The floating add button is
 * visible only on tabs whose explorer allows editing, and it opens an editor for the current tab's
 * type. Submitted text is passed on to every tab that listens for it.
 */
package me.sysavan.widgetx.ui.common.fragments.actionselector

import android.content.Intent
import android.os.Bundle
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import async.SimpleAsync
import app.widget3.ActionDao
import app.widget.dialog.DialogHelper
import app.entity.WidgetAction
import app.progresspanel.TextListener
import me.sysavan.base.BaseActivity
import me.sysavan.base.BaseFragment
import me.sysavan.base.adapter.FragmentAdapter
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.FragmentSelectActionBinding

class SelectActionFragment :
    BaseFragment<BaseActivity, FragmentSelectActionBinding>(),
    TextListener {
    /**
     * Each pair holds an action type id and its page fragment, in page order. It stays null until
     * the loaded actions arrive, so every reader must handle null.
     */
    private var tabs: List<Pair<Int, Fragment>>? = null
    /**
     * Only page selection matters here: it decides again whether the add button is visible.
     */
    private val pageChangeListener =
        object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int,
            ) = Unit

            override fun onPageSelected(position: Int) {
                updateActionButton(position)
            }

            override fun onPageScrollStateChanged(state: Int) = Unit
        }

    override fun onPrepare(savedInstanceState: Bundle?) {
        SimpleAsync(hostActivity, ActionMapLoader).postResultSafely { actionMap ->
            if (fragmentManager == null) {
                return@postResultSafely
            }
            tabs = createTabFragments(actionMap)
            setupPager()
        }
    }

    override fun setupViews(savedInstanceState: Bundle?) {
        binding.fab.setOnClickListener { onAddButtonClick() }
        binding.tabLayout.setupWithViewPager(binding.viewPager)
    }

    override fun onTextSubmitted(text: String?) {
        tabs?.forEach {
            (it.second as? TextListener)?.onTextSubmitted(text)
        }
    }

    private object ActionMapLoader : () -> Map<Int, ArrayList<WidgetAction>> {
        override fun invoke(): Map<Int, ArrayList<WidgetAction>> {
            return ActionDao().getActionsGroupedByType()
        }
    }

    private fun updateActionButton(position: Int) {
        // The button shows only when the page is an ActionExplorerFragment whose canEdit returns
        // true. Any other page, or tabs still being null, hides it.
        if ((tabs?.get(position)?.second as? ActionExplorerFragment)?.canEdit() == true) {
            binding.fab.show()
        } else {
            binding.fab.hide()
        }
    }

    /**
     * Negative ids mark tabs that are not backed by a stored action type. Each
     * ActionExplorerFragment receives the whole map along with its own type.
     */
    private fun createTabFragments(actionMap: Map<Int, ArrayList<WidgetAction>>): List<Pair<Int, Fragment>> {
        return listOf(
            applicationTypeId to IntentExplorerFragment.newInstance(true),
            presetTypeId to PresetActionFragment.newInstance(),
            10007 to QuicklyExplorerFragment.newInstance(),
            2 to ActionExplorerFragment.newInstanceForType(2, actionMap),
            3 to ActionExplorerFragment.newInstanceForType(3, actionMap),
            5 to ActionExplorerFragment.newInstanceForType(5, actionMap),
            6 to ActionExplorerFragment.newInstanceForType(6, actionMap),
        )
    }

    private fun setupPager() {
        val pairs = tabs ?: return
        val fragmentList = pairs.map { it.second }.toMutableList()
        binding.viewPager.adapter = FragmentAdapter(childFragmentManager, fragmentList)
        binding.viewPager.addOnPageChangeListener(pageChangeListener)
        // Titles are applied after the adapter is set, because the linked TabLayout rebuilds its
        // tabs from the adapter.
        setTabTitle(applicationTypeId, R.string.application)
        setTabTitle(presetTypeId, R.string.preset_actions)
        setTabTitle(10007, R.string.quickly_app)
        setTabTitle(2, R.string.open_link)
        setTabTitle(3, R.string.qq_conversation)
        setTabTitle(4, R.string.wechat_conversation)
        setTabTitle(5, R.string.sms)
        setTabTitle(6, R.string.call)

        // The host activity's intent picks the starting tab. A missing extra gives -1, which
        // equals applicationTypeId, so the first tab is selected.
        val actionType = hostActivity.intent.getIntExtra(actionTypeExtra, -1)
        // -1 when no tab matches the requested type
        val selectedIndex = pairs.indexOfFirst { it.first == actionType }
        // ViewPager clamps a negative index to the first page, so the button update reads
        // currentItem back instead of reusing selectedIndex.
        binding.viewPager.currentItem = selectedIndex
        updateActionButton(binding.viewPager.currentItem)
        (pairs.getOrNull(selectedIndex)?.second as? ActionExplorerFragment)?.pendingAdd = true
    }

    private fun setTabTitle(type: Int, @StringRes titleRes: Int) {
        // If tabs is null, the index falls back to 0. A type with no tab gives -1, and its title
        // is skipped.
        val index = tabs?.indexOfFirst { it.first == type } ?: 0
        if (index >= 0) {
            binding.tabLayout.getTabAt(index)?.setText(titleRes)
        }
    }

    private fun onAddButtonClick() {
        val pairs = tabs ?: return
        val editFragment =
            ActionEditFragment.newInstanceForType(pairs[binding.viewPager.currentItem].first) {
                if (it != null) {
                    DialogHelper.showActionConfirm(it, hostActivity)
                }
            }
        editFragment.attachToManager(hostActivity.supportFragmentManager)
    }

    override fun getLayoutId() = R.layout.fragment_select_action

    companion object {
        const val applicationTypeId = -1
        const val presetTypeId = -2
        /**
         * Intent extra key holding the action type whose tab is opened first.
         */
        const val actionTypeExtra = "WidgetActionType"
        const val actionResultExtra = "action_result"

        @JvmStatic
        fun newInstance() = SelectActionFragment()

        /**
         * Reads the chosen action stored under actionResultExtra, or returns null if the intent
         * lacks it.
         */
        @JvmStatic
        fun getActionResult(intent: Intent): WidgetAction? {
            return intent.getParcelableExtra(actionResultExtra)
        }
    }
}
