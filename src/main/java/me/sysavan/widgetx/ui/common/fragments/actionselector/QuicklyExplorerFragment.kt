/*
 * Lists the quick actions that a QuickActionProvider reports and turns the chosen one into a
 * WidgetAction for a confirm dialog. Each refresh checks whether the provider's app is installed:
 * if so it loads the schemes through SimpleAsync, and if not it shows a panel with a copy-link
 * button. A NullPointerException from the query starts a single alive check, and its result comes
 * back through onActivityResult, which refreshes again. Any other failure switches to a form for
 * entering the name and scheme by hand, and submitted search text filters the cached items by
 * name.
 */
package me.sysavan.widgetx.ui.common.fragments.actionselector

import app.adapter.ActionAdapter2
import android.content.Context
import android.content.Intent
import android.os.Bundle
import async.SimpleAsync
import app.widget.dialog.DialogHelper
import app.entity.WidgetAction
import java.util.Locale
import app.layout.LayoutManagers
import app.progresspanel.TextListener
import me.sysavan.base.BaseActivity
import me.sysavan.base.BaseFragment
import me.sysavan.base.adapter.RecyclerAdapter
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.FragmentQuicklyExplorerBinding
import app.model.QuicklyItem
import app.util.QuickActionProvider
import app.util.booleanToInt
import app.view.gone
import app.view.visible

/**
 * QuickAction，查看可用列表
 */
class QuicklyExplorerFragment : BaseFragment<BaseActivity, FragmentQuicklyExplorerBinding>(), TextListener {
    private val items = ArrayList<QuicklyItem>()
    /**
     * Set before the first alive check and never cleared here, so a NullPointerException after
     * that check goes to the manual form instead of starting another check.
     */
    private var aliveCheckStarted = false
    /**
     * A tapped item becomes a WidgetAction whose description is the item name and whose data is
     * its scheme, with both timestamps taken at tap time.
     */
    private val adapter by lazy {
        RecyclerAdapter().apply {
            register(
                ActionAdapter2 {
                    DialogHelper.showActionConfirm(
                        WidgetAction(
                            type = 10007,
                            description = it.name,
                            data = it.scheme,
                            createTime = System.currentTimeMillis(),
                            modifyTime = System.currentTimeMillis(),
                            deleted = booleanToInt(false)
                        ), hostActivity
                    )
                }
            )
        }
    }

    /**
     * The same refresh runs again from onActivityResult once the alive check returns.
     */
    override fun setupListeners(savedInstanceState: Bundle?) {
        refresh(requireContext())
    }

    /**
     * The list stays hidden behind the progress view until loadItems succeeds.
     */
    override fun setupViews(savedInstanceState: Bundle?) {
        binding.progressView.show()
        binding.list.gone()
        binding.list.layoutManager = LayoutManagers.newVerticalLinear(hostActivity)
    }

    /**
     * Null or blank text restores the full cached list.
     */
    override fun onTextSubmitted(text: String?) {
        if (text.isNullOrBlank()) {
            adapter.setModels(items)
        } else {
            adapter.setModels(items.filter {
                // Matching ignores case: "cam" matches "Camera", while an item with a null name
                // never matches.
                it.name?.lowercase(Locale.getDefault())?.contains(text.lowercase(Locale.getDefault())) == true
            })
        }
    }

    /**
     * Refreshes whatever the request or result code is, which is how loading resumes after the
     * alive check.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        refresh(requireContext())
    }

    /**
     * Builds the same kind of WidgetAction as a tapped list item, but from the two text fields as
     * they read when Save is pressed.
     */
    private fun showInputLayout() {
        binding.list.gone()
        binding.progressView.hide()
        binding.layoutInput.visible()
        binding.btnSave.setOnClickListener {
            DialogHelper.showActionConfirm(
                WidgetAction(
                    type = 10007,
                    description = binding.etName.text.toString(),
                    data = binding.etScheme.text.toString(),
                    createTime = System.currentTimeMillis(),
                    modifyTime = System.currentTimeMillis(),
                    deleted = booleanToInt(false)
                ), hostActivity
            )
        }
    }

    /**
     * On success the result replaces the cached items that search filters, and the adapter is
     * attached to the list only then.
     */
    private fun loadItems(provider: QuickActionProvider) {
        SimpleAsync(hostActivity, { provider.queryAllSchemes() })
            .postResultSafely {
                items.clear()
                items.addAll(it)
                binding.progressView.hide()
                binding.list.visible()
                adapter.setModels(it)
                binding.list.adapter = adapter
            }
            .setErrorHandler { throwable ->
                if (throwable is NullPointerException && !aliveCheckStarted) {
                    aliveCheckStarted = true
                    provider.startAliveCheckForResult(this)
                } else {
                    // Any other failure, or one that remains after the check, falls back to
                    // entering the name and scheme by hand.
                    showInputLayout()
                    showToast(throwable.message.toString())
                }
            }
    }

    /**
     * A new provider is built on every refresh, so each refresh checks again whether the app is
     * installed.
     */
    private fun refresh(context: Context) {
        val provider = QuickActionProvider(context)

        if (provider.isAppInstalled()) {
            // 查询并显示可用列表
            loadItems(provider)
        } else {
            // Without the app there is nothing to query, so the progress view is dismissed and the
            // copy-link panel is shown instead.
            binding.progressView.hide()
            binding.layoutQuickly.layoutQuickly.visible()
            binding.layoutQuickly.btnCopy.setOnClickListener {
                provider.copyLinkToClipboard()
                showToast(getString(R.string.copied))
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_quickly_explorer
    }

    companion object {
        @JvmStatic
        fun newInstance(): QuicklyExplorerFragment {
            return QuicklyExplorerFragment()
        }
    }
}
