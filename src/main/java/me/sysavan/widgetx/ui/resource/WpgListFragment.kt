/*
 * Lists the files in the widget package directory and opens a preview for the tapped file.
 * `loadFiles` fills the adapter on first setup, after each `WpgDeletedEvent`, and after an import
 * event that asks for a reload. The event bus subscription lasts from `onAttach` to `onDetach`.
 * The empty state's button hands importing to the parent `ResourceFragment`.
 */
package me.sysavan.widgetx.ui.resource

import app.adapter.EmptyStateAdapter
import app.adapter.WpgFileAdapter
import android.content.Context
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.view.View
import app.event.EventBusHelper
import app.event.WpgDeletedEvent
import app.event.ImportSuccessEvent as WpgImportEvent
import app.layout.LayoutManagers
import me.sysavan.base.BaseActivity
import me.sysavan.base.BaseFragment
import me.sysavan.base.adapter.RecyclerAdapter
import me.sysavan.base.databinding.FragmentListBinding
import me.sysavan.widgetx.R
import me.sysavan.widgetx.ui.resource.wpg.WpgPreviewFragment
import app.widget4.DialogInfo
import org.greenrobot.eventbus.Subscribe
import app.util.FileStore

class WpgListFragment : BaseFragment<BaseActivity, FragmentListBinding>() {

	private val adapter = RecyclerAdapter().also {
		it += WpgFileAdapter {
			// The click passes the tapped file and this fragment to
			// `WpgPreviewFragment.openInFragment`.
			WpgPreviewFragment.openInFragment(this@WpgListFragment, it)
		}
	}

	companion object {
		/**
		 * The fragment gets an empty arguments Bundle.
		 */
		fun create(): WpgListFragment {
			val bundle = Bundle()
			return WpgListFragment().apply {
				arguments = bundle
			}
		}
	}

	override fun getLayoutId(): Int = R.layout.fragment_list

	override fun onAttach(context: Context) {
		super.onAttach(context)
		EventBusHelper.register(this)
	}

	override fun onDetach() {
		super.onDetach()
		EventBusHelper.unregister(this)
	}

	@Subscribe
	fun onEvent(event: WpgDeletedEvent) {
		loadFiles()
	}

	@Subscribe
	fun onEvent(event: WpgImportEvent) {
		// Imports that report no reload leave the list as it is.
		if (event.isReloadRequired) {
			loadFiles()
		}
	}

	private fun onImportClick(view: View) {
		val parent = parentFragment
		// The import button does nothing unless the parent is a `ResourceFragment`.
		if (parent is ResourceFragment) {
			parent.importWpg()
		}
	}

	override fun setupListeners(savedInstanceState: Bundle?) {
		super.setupListeners(savedInstanceState)
		loadFiles()
	}

	override fun setupViews(savedInstanceState: Bundle?) {
		binding.fab.hide()
		binding.recyclerView.layoutManager = LayoutManagers.newVerticalLinear(requireContext())
		val spannable = SpannableStringBuilder(getString(R.string.wpg_empty_title))
		val description = null
		val buttonText = getString(R.string.goto_import_wpg)
		val buttonAction = View.OnClickListener(::onImportClick)
		adapter.setEmptyBinder(
			EmptyStateAdapter(
				DialogInfo(
					R.drawable.ic_svg_no_typeface,
					spannable,
					description,
					buttonText,
					buttonAction
				)
			)
		)
		binding.recyclerView.adapter = adapter
	}

	fun loadFiles() {
		// A detached or hidden fragment skips the reload, like `TextOriginListFragment.loadData`.
		if (!isAdded || isHidden) return
		val widgetPackages = FileStore.getWidgetPackagesDir(requireContext())
		// `listFiles` returns null when the directory is missing or cannot be read, and that
		// yields an empty list and the empty state. The files come in the order `listFiles`
		// returns, with no sorting.
		adapter.models = widgetPackages.listFiles()?.toList() ?: emptyList()
	}
}
