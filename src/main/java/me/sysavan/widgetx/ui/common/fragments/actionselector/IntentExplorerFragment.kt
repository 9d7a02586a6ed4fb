/*
 * Lists saved actions of type 1 and installed apps in one list, optionally filtered by a search
 * text, and asks for confirmation before a tapped item becomes an action. updateModels builds the
 * list in a SimpleAsync block, putting saved actions ahead of apps sorted by label. It then posts
 * the list to the shared recyclerAdapter, which picks a row adapter by item type. setupViews shows
 * the progress indicator, the result callback hides it, and onTextSubmitted runs the query again.
 */
package me.sysavan.widgetx.ui.common.fragments.actionselector

import app.adapter.ActionAdapter
import app.adapter.AppListAdapter
import android.content.pm.ApplicationInfo
import android.os.Bundle
import async.SimpleAsync
import app.widget3.ActionDao
import app.widget.dialog.DialogHelper
import app.entity.WidgetAction
import app.layout.LayoutManagers
import app.progresspanel.TextListener
import me.sysavan.base.BaseActivity
import me.sysavan.base.BaseFragment
import me.sysavan.base.adapter.RecyclerAdapter
import me.sysavan.base.databinding.FragmentListBinding
import me.sysavan.widgetx.R
import app.widget4.AppInfo
import app.util.booleanToInt
import app.view.gone
import app.view.visible

open class IntentExplorerFragment : BaseFragment<BaseActivity, FragmentListBinding>(), TextListener {

    /**
     * Holds the most recently posted list; it stays null until the first load finishes.
     */
    var models: List<Any>? = null

    /**
     * Queried once on first use, inside the background block, and reused for every later search.
     */
    private val packages by lazy {
        hostActivity.packageManager.getInstalledPackages(0)
    }

    /**
     * When there is no search text, system packages in this set stay in the list and all other
     * system packages are dropped.
     */
    private val ignoredPackages = setOf(
        "com.android.settings", "com.android.browser", "com.android.calendar",
        "com.android.camera2", "com.android.camera", "com.android.deskclock",
        "com.android.email", "com.android.gallery3d", "com.android.gallery",
        "com.android.music", "com.android.soundrecorder", "com.android.calculator2",
        "com.android.providers.downloads.ui", "com.pekall.fmradio",
        "com.android.vending", "com.android.mms", "com.android.dialer",
        "com.android.contacts"
    )

    /**
     * Saved actions open the confirm dialog directly, while app rows go through addPackageAction
     * so subclasses can change what happens.
     */
    private val recyclerAdapter by lazy {
        RecyclerAdapter().apply {
            register(ActionAdapter {
                DialogHelper.showActionConfirm(it, hostActivity)
            })
            register(AppListAdapter(hostActivity.packageManager) { model, _ ->
                addPackageAction(model)
            })
        }
    }

    fun updateModels(text: String? = null) {
        SimpleAsync(hostActivity) {
            // Saved actions appear only with a blank text and SHOW_EXIST set to true; the
            // no-argument newInstance leaves arguments null, so none are shown.
            val actions = if (text.isNullOrBlank() && arguments?.getBoolean(SHOW_EXIST) == true) {
                ActionDao().getActionsByType(1)
            } else {
                emptyList()
            }
            val apps = packages.mapNotNull {
                // Without a search text, system apps are only listed if they are in the set or are galleries
                if (it.applicationInfo!!.flags and ApplicationInfo.FLAG_SYSTEM != 0 && text.isNullOrBlank() &&
                    !ignoredPackages.contains(it.packageName) && !it.packageName.contains("gallery")
                ) {
                    return@mapNotNull null
                }
                val model = AppInfo(it).apply {
                    label = packageInfo.applicationInfo!!.loadLabel(hostActivity.packageManager).toString()
                }
                // A null text accepts every app that passed the system check.
                if (matchesFilter(text, model)) model else null
            }.sortedBy { it.label }
            // Saved actions always come first, followed by the sorted apps.
            actions + apps
        }.postResultSafely {
            // The result can arrive after the fragment is detached; touching binding then is
            // skipped.
            if (context == null) return@postResultSafely
            binding.progress.hide()
            binding.recyclerView.visible()
            models = it
            // The same adapter instance is reassigned with the new list on every search.
            binding.recyclerView.adapter = recyclerAdapter.apply {
                setModels(it)
            }
        }.setErrorHandler {
            showToast(it.message.toString())
        }
    }

    override fun getLayoutId(): Int = R.layout.fragment_list

    override fun onPrepare(savedInstanceState: Bundle?) {
        updateModels()
    }

    override fun setupViews(savedInstanceState: Bundle?) {
        binding.progress.show()
        binding.recyclerView.gone()
        binding.recyclerView.layoutManager = LayoutManagers.newVerticalLinear(hostActivity)
        binding.recyclerView.itemAnimator = null
    }

    override fun onTextSubmitted(text: String?) {
        // Blank input such as "  " becomes null, so every app passes the filter and the system-app
        // rule applies again.
        updateModels(text.takeIf { !it.isNullOrBlank() })
    }

    private fun matchesFilter(text: String?, model: AppInfo): Boolean {
        // Case-insensitive substring match, so "cam" matches the label "Camera".
        return text == null || model.label.toLowerCase().contains(text.toLowerCase())
    }

    /**
     * Builds an unsaved type-1 action whose data is the package name and hands it to the confirm
     * dialog.
     */
    open fun addPackageAction(packageModel: AppInfo) {
        DialogHelper.showActionConfirm(
            WidgetAction(
                type = 1,
                description = packageModel.label,
                data = packageModel.packageInfo.packageName,
                createTime = System.currentTimeMillis(),
                modifyTime = System.currentTimeMillis(),
                deleted = booleanToInt(false)
            ),
            hostActivity
        )
    }

    companion object {
        /**
         * Argument key read by updateModels to decide whether saved actions are listed.
         */
        const val SHOW_EXIST = "show_exist"

        @JvmStatic
        fun newInstance(): IntentExplorerFragment {
            return IntentExplorerFragment()
        }

        /**
         * Passing true puts the saved actions ahead of the apps when the search text is blank.
         */
        @JvmStatic
        fun newInstance(showExist: Boolean): IntentExplorerFragment {
            return IntentExplorerFragment().apply {
                arguments = Bundle().apply {
                    putBoolean(SHOW_EXIST, showExist)
                }
            }
        }
    }
}
