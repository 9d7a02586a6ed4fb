/*
 * Fills a vertical list with the items from MediaControlItems.createControlItems. setupViews hides
 * the progress view right away, because the models are set in the same call, then attaches the
 * layout manager and the adapter. The adapter has one registered ActionAdapter, which handles the
 * list entries.
 */
package me.sysavan.widgetx.ui.common.fragments.actionselector

import android.content.Context
import android.os.Bundle
import app.adapter.ActionAdapter
import app.layout.LayoutManagers
import app.progresspanel.TextListener
import app.widget.config.MediaControlItems
import app.widget.dialog.DialogHelper
import me.sysavan.base.BaseActivity
import me.sysavan.base.BaseFragment
import me.sysavan.base.adapter.RecyclerAdapter
import me.sysavan.base.databinding.FragmentListBinding
import me.sysavan.widgetx.R

/**
 * Lists the preset media-control actions. Tapping one goes through
 * DialogHelper.showActionConfirm, and submitted text is ignored.
 */
class PresetActionFragment : BaseFragment<BaseActivity, FragmentListBinding>(), TextListener {

    override fun onTextSubmitted(text: String?) {}

    /**
     * The adapter is built on first access in setupViews and kept afterwards, so register runs
     * only once per fragment instance.
     */
    private val adapter: RecyclerAdapter by lazy {
        RecyclerAdapter().apply {
            register(ActionAdapter { action -> DialogHelper.showActionConfirm(action, hostActivity) })
        }
    }

    override fun setupViews(savedInstanceState: Bundle?) {
        binding.progress.hide()
        val context: Context = requireContext()
        binding.recyclerView.layoutManager = LayoutManagers.newVerticalLinear(context)
        binding.recyclerView.adapter = adapter
        // Each call to setupViews replaces the models with a newly created item list.
        adapter.setModels(MediaControlItems.createControlItems(context))
    }

    override fun getLayoutId(): Int = R.layout.fragment_list

    companion object {
        @JvmStatic
        fun newInstance() = PresetActionFragment()
    }
}
