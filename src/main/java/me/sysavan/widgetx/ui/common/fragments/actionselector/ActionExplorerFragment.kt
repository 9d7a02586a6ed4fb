/*
 * Shows widget actions in a vertical list and works in one of two modes. In selector mode, set by
 * newInstanceForType, the list comes from the fragment arguments and tapping an action opens a
 * confirm dialog. In the other mode, the fragment loads actions of its type from ActionDao, sorts
 * them by the stored sort preference and filters them by submitted search text. Tapping an action
 * then offers run, edit or delete. The call order is onPrepare to read the arguments, then
 * setupViews to bind the adapter and the empty state, then setupListeners to start the first load.
 * Saves and deletes call reloadActions when they finish, so the list is rebuilt from the DAO.
 */
package me.sysavan.widgetx.ui.common.fragments.actionselector

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.view.View
import app.adapter.ActionAdapter
import app.adapter.EmptyStateAdapter
import async.SimpleAsync
import app.widget3.ActionDao
import app.widget.dialog.DialogHelper
import app.entity.WidgetAction
import app.layout.LayoutManagers
import me.sysavan.base.BaseActivity
import me.sysavan.base.BaseFragment
import me.sysavan.base.adapter.RecyclerAdapter
import me.sysavan.base.databinding.FragmentListBinding
import me.sysavan.widgetx.MainActivity
import me.sysavan.widgetx.R
import me.sysavan.widgetx.ui.ActionDispatchActivity
import me.sysavan.widgetx.ui.resource.ResourceFragment
import app.widget4.DialogInfo
import app.prefs.getInt
import app.progresspanel.TextListener
import app.util.error
import app.util.getDescriptionText
import app.util.isNormalLaunch
import app.util.isShowNextAction
import app.util.isViewImageAction
import app.util.isViewOriginAction

/**
 * Implementing TextListener lets submitted search text reach onTextSubmitted, which reloads the
 * list filtered by that text.
 */
class ActionExplorerFragment : BaseFragment<BaseActivity, FragmentListBinding>(), TextListener {
    /**
     * Stays -1 when no type argument is given. autoAddIfEmpty skips types -1 and 1, and canEdit
     * returns false only for type 1.
     */
    private var actionType = -1
    /**
     * Holds the full sorted list. The adapter may show a keyword-filtered subset of it.
     */
    private var actions: List<WidgetAction> = emptyList()
    private val adapter: RecyclerAdapter
    private var isSelector = false
    /**
     * Set from outside the class. It is cleared after one automatic add, so the editor opens at
     * most once for each time it is set.
     */
    var pendingAdd = false

    companion object {
        const val ARG_WIDGET_ACTIONS = "widget_actions"
        const val ARG_IS_SELECTOR = "is_selector"
        const val ARG_ACTION_TYPE = "WidgetActionType"

        @JvmStatic
        fun newInstance(): ActionExplorerFragment {
            return ActionExplorerFragment()
        }

        /**
         * 按类型创建用于选择Action的实例
         */
        @JvmStatic
        fun newInstanceForType(
            actionType: Int = -1,
            actions: Map<Int, ArrayList<WidgetAction>>
        ): ActionExplorerFragment {
            val fragment = ActionExplorerFragment()
            fragment.arguments = Bundle().apply {
                putInt(ARG_ACTION_TYPE, actionType)
                // If the map has no entry for actionType, an empty list is stored and the selector
                // shows the empty state.
                putParcelableArrayList(
                    ARG_WIDGET_ACTIONS,
                    actions[actionType] ?: arrayListOf()
                )
                // This factory always marks the fragment as a selector. newInstance sets no
                // arguments, so isSelector stays false and actionType stays -1.
                putBoolean(ARG_IS_SELECTOR, true)
            }
            return fragment
        }
    }

    override fun getLayoutId(): Int = R.layout.fragment_list

    init {
        adapter = RecyclerAdapter().apply {
            setHasStableIds(true)
            register(
                ActionAdapter { action ->
                    if (isSelector) {
                        DialogHelper.showActionConfirm(action, hostActivity)
                    } else {
                        showActionMenu(action)
                    }
                }
            )
        }
    }

    override fun onPrepare(bundle: Bundle?) {
        arguments?.apply {
            // The current value is the default, so a missing key keeps -1.
            actionType = getInt(ARG_ACTION_TYPE, actionType)
            actions = getParcelableArrayList(ARG_WIDGET_ACTIONS) ?: emptyList()
            isSelector = getBoolean(ARG_IS_SELECTOR, false)
        }
    }

    override fun setupViews(bundle: Bundle?) {
        // In selector mode this is the only list that is shown. In the other mode, loadActions
        // later replaces it.
        adapter.models = actions
        val emptyMessage = SpannableStringBuilder(getString(R.string.action_empty_message))
        val addText = getString(R.string.add_event)
        // 仅在主页面显示添加按钮
        val buttonText = if (hostActivity is MainActivity) addText else null
        val addListener = View.OnClickListener {
            // A click does nothing unless the parent fragment is a ResourceFragment.
            if (parentFragment is ResourceFragment) {
                (parentFragment as ResourceFragment).addResource()
            }
        }
        val buttonListener = if (hostActivity is MainActivity) addListener else null
        adapter.registerEmpty(
            EmptyStateAdapter(
                DialogInfo(R.drawable.ic_svg_no_action, emptyMessage, null, buttonText, buttonListener)
            )
        )
        binding.recyclerView.adapter = adapter
        binding.recyclerView.layoutManager = LayoutManagers.newVerticalLinear(hostActivity)
        // Posting to the root view runs the check after setupViews has returned.
        binding.root.post {
            autoAddIfEmpty()
        }
    }

    override fun setupListeners(bundle: Bundle?) {
        super.setupListeners(bundle)
        // Selector mode keeps the list from the arguments and never queries the DAO.
        if (!isSelector) {
            reloadActions()
        }
    }

    fun autoAddIfEmpty() {
        // All four conditions must hold. For example, actionType 2 with pendingAdd true and an
        // empty actions list opens the editor. Type 1 or -1 never does.
        if (actionType != -1 && actionType != 1 && pendingAdd && actions.isEmpty()) {
            // 资源列表为空时自动添加资源
            ActionEditFragment.newInstanceForType(actionType) { action ->
                action?.apply { DialogHelper.showActionConfirm(action, hostActivity) }
            }.attachToManager(hostActivity.supportFragmentManager)
            pendingAdd = false
        }
    }

    fun reloadActions() {
        loadActions()
    }

    fun loadActions(keywords: String? = null) {
        // A load is skipped while the fragment is detached or hidden, so a later call must trigger
        // it again.
        if (!isAdded || isHidden) {
            return
        }

        val ctx = context ?: return
        SimpleAsync(ctx) {
            // View-origin and show-next actions are removed before sorting, so they never appear
            // in this list.
            ActionDao().getActionsByType(actionType)
                .filterNot { it.isViewOriginAction() }.filterNot { it.isShowNextAction() }
                .run {
                    // 加载资源后根据排序方式进行排序
                    return@run when (getInt("resource_sort_type", 0)) {
                        0 -> {
                            // 根据创建时间降序排列
                            sortedWith(CreateTimeDescComparator())
                        }

                        1 -> {
                            // 根据创建时间升序排列
                            sortedWith(CreateTimeAscComparator())
                        }

                        2 -> {
                            // 根据修改时间降序排列
                            sortedWith(ModifyTimeDescComparator())
                        }

                        3 -> {
                            // 根据修改时间升序排列
                            sortedWith(ModifyTimeAscComparator())
                        }

                        else -> {
                            // 默认根据创建时间降序排列
                            sortedWith(CreateTimeDescSortComparator())
                        }
                    }
                }
        } postResultSafely {
            // The unfiltered result is stored, so a later empty search can show everything again.
            this@ActionExplorerFragment.actions = it
            // A null or blank keyword keeps every item. Otherwise an item is kept when either its
            // description text or its description field contains the keyword, ignoring case. For
            // example, "Cam" matches the description "Camera shortcut".
            val filtered = it.filter {
                keywords.isNullOrBlank()
                        || getDescriptionText(it, ctx).toLowerCase()
                    .contains(keywords.toLowerCase())
                        || (it.description?.toLowerCase()?.contains(keywords.toLowerCase()) ?: false)
            }
            adapter.models = filtered
        } setErrorHandler {
            // Load failures are passed to error together with the exception, and the list keeps
            // its previous models.
            error(this, it.message, it)
        }
    }

    /**
     * Null or blank text reloads the full list.
     */
    override fun onTextSubmitted(text: String?) {
        loadActions(text)
    }

    /**
     * 显示Action的选项菜单。
     *
     * @param action 需要显示菜单的Action实例。
     *
     * 提供以下选项:
     * 1. 尝试执行: 尝试执行当前的Action。
     * 2. 编辑Action: 允许用户编辑Action的详细信息。
     * 3. 删除Action: 提供删除Action的确认功能。
     *
     * 对于isNormalLaunch或isViewImageAction的Action，只提供"尝试执行"和"删除Action"两个选项。
     */
    private fun showActionMenu(action: WidgetAction) {
        // Launch and view-image actions get only two menu items, which shifts delete to position
        // 1.
        val isObjectAction = isNormalLaunch(action) || isViewImageAction(action)
        val items = if (!isObjectAction) {
            arrayOf(
                getString(R.string.try_exec_action),
                getString(R.string.edit_action),
                getString(R.string.delete_action)
            )
        } else {
            arrayOf(getString(R.string.try_exec_action), getString(R.string.delete_action))
        }
        AlertDialog.Builder(hostActivity).setItems(items) { it, pos ->
            it.dismiss()
            // With three items, position 1 means edit and position 2 means delete. With two items,
            // position 1 means delete.
            when (pos) {
                0 -> tryExecuteAction(action) // 尝试执行
                1 -> {
                    if (!isObjectAction) {
                        // 编辑Action
                        editAction(action)
                    } else {
                        // 提示删除
                        showDeleteConfirm(action)
                    }
                }

                else -> {
                    // 提示删除
                    showDeleteConfirm(action)
                }
            }
        }.show()
    }

    private fun tryExecuteAction(action: WidgetAction) {
        // The action is passed under the "action" extra for ActionDispatchActivity to run.
        startActivity(Intent(context, ActionDispatchActivity::class.java).apply {
            putExtra("action", action)
        })
    }

    private fun saveAction(action: WidgetAction?) {
        // The editor may return null, and in that case nothing is saved.
        action ?: return
        SimpleAsync(hostActivity) {
            ActionDao().saveAction(action)
        } postResultSafely {
            // Reloading after the save makes the list show the stored state, including any new
            // sort position.
            reloadActions()
        } setErrorHandler {
            showToast(it.message ?: getString(R.string.unknown_error))
        }
    }

    private fun editAction(action: WidgetAction) {
        // saveAction is the editor's result callback.
        ActionEditFragment.newInstance(action, ::saveAction)
            .attachToManager(hostActivity.supportFragmentManager)
    }

    private fun deleteAction(action: WidgetAction) {
        SimpleAsync(hostActivity) {
            ActionDao().deleteAction(action)
        } postResultSafely {
            reloadActions()
        } setErrorHandler {
            showToast(it.message ?: getString(R.string.unknown_error))
        }
    }

    /**
     * 展示删除确认的弹窗
     */
    private fun showDeleteConfirm(action: WidgetAction) {
        AlertDialog.Builder(hostActivity).setMessage(getString(R.string.delete_action_message)).setPositiveButton(
            R.string.confirm
        ) { it, _ ->
            it.dismiss()
            // The delete runs only from the positive button. Cancel just closes the dialog.
            deleteAction(action)
        }.setNegativeButton(R.string.cancel) { it, _ ->
            it.dismiss()
        }.show()
    }

    fun canEdit(): Boolean {
        // Only type 1 is reported as not editable.
        return actionType != 1
    }

    /**
     * Ascending by createTime. compareValues places null before any non-null value.
     */
    private class CreateTimeAscComparator : Comparator<WidgetAction> {
        override fun compare(o1: WidgetAction, o2: WidgetAction): Int =
            compareValues(o1.createTime, o2.createTime)
    }
    /**
     * The arguments are swapped to reverse the order, so the newest created action comes first.
     */
    private class CreateTimeDescComparator : Comparator<WidgetAction> {
        override fun compare(o1: WidgetAction, o2: WidgetAction): Int =
        compareValues(o2.createTime, o1.createTime)
    }
    /**
     * Gives the same order as CreateTimeDescComparator. It is used only for sort values outside 0
     * to 3.
     */
    private class CreateTimeDescSortComparator : Comparator<WidgetAction> {
        override fun compare(o1: WidgetAction, o2: WidgetAction): Int =
        compareValues(o2.createTime, o1.createTime)
    }
    /**
     * Newest modification first, reversed the same way by swapping the arguments.
     */
    private class ModifyTimeDescComparator : Comparator<WidgetAction> {
        override fun compare(o1: WidgetAction, o2: WidgetAction): Int =
        compareValues(o2.modifyTime, o1.modifyTime)
    }
    private class ModifyTimeAscComparator : Comparator<WidgetAction> {
        override fun compare(o1: WidgetAction, o2: WidgetAction): Int =
            compareValues(o1.modifyTime, o2.modifyTime)
    }
}
