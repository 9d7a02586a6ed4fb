/*
 * Shows a bottom sheet of resource tabs, picked from an integer type list in the arguments, and
 * passes the user's choice to a SelectionCallback supplied by the parent fragment or the activity.
 * Picks from ElementWidgetSelectorFragment tabs go back at once. Picks from
 * CloudResourceListFragment tabs either use a cached file or start a download, keep the model in
 * pendingModel, and wait for a DownloadEvent on the event bus. A downloaded widget package is
 * imported, and the first imported widget is loaded and returned. One progress dialog is shared by
 * the download and import steps, and the sheet stays on the event bus from onAttach to onDetach.
 */
package me.sysavan.widgetx.ui.common.fragments.resourceselector

import android.app.ProgressDialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import async.SimpleAsync
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.tabs.TabLayoutMediator
import app.entity.ElementWidgetEntity
import app.net.resolveErrorMessage
import app.event.DownloadEvent as EventBusEvent
import app.event.EventBusHelper
import app.export.ResourceImportTask
import me.sysavan.base.adapter.FragmentAdapter2
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.DialogFragmentResourceSelectorBinding
import me.sysavan.widgetx.ui.cloud.CloudResourceListFragment
import app.model.DownloadModel
import org.greenrobot.eventbus.Subscribe
import app.widget3.WidgetRepository2
import app.util.DownloadStarter
import app.util.FileStore
import app.util.showToastText
import app.widget4.ElementWidgetWrapper
import java.io.File

class ResourceSelectorFragment
  : BottomSheetDialogFragment(),
    ElementWidgetSelectorFragment.ElementCallback,
    CloudResourceListFragment.ResourceSelectionListener {
  // Null whenever no dialog is shown, so showProgress knows whether to reuse the dialog or create
  // a new one.
  private var progressDialog: ProgressDialog? = null
  // Set just before a download starts and read by onEvent to decide what to do once the download
  // finishes.
  private var pendingModel: DownloadModel? = null

  private fun dismissProgressDialog() {
    // Clearing the field after dismissing lets the next showProgress call create a fresh dialog.
    progressDialog?.run {
      dismiss()
      progressDialog = null
    }
  }

  private fun addTabs(
      titles: ArrayList<String>,
      fragments: ArrayList<Fragment>,
  ) {

    // Tabs follow the order of the type list, and unknown values add nothing. A duplicate value
    // adds a second tab of the same kind. With no argument there are no tabs. titles and fragments
    // grow together, so the same index gives a tab's title and its page.
    for (type in arguments?.getIntegerArrayList(ARG_RESOURCE_TYPE) ?: arrayListOf<Int>()) {
      when (type) {
        TYPE_TEMPLATE -> {
          titles.add(getString(R.string.template))
          fragments.add(ElementWidgetSelectorFragment.newInstance(true))
        }

        TYPE_WPG -> {
          titles.add(getString(R.string.wpg))
          fragments.add(CloudResourceListFragment.newInstance(16))
        }

        TYPE_EXISTING_WIDGETS -> {
          titles.add(getString(R.string.existing_widgets))
          fragments.add(ElementWidgetSelectorFragment.newInstance(false))
        }

        TYPE_GIF -> {
          titles.add(getString(R.string.gif))
          fragments.add(CloudResourceListFragment.newInstance(8))
        }
      }
    }
  }

  private fun importDownloadedResource(model: DownloadModel, context: Context) {
    showProgress(context.getString(R.string.importing))
    // The file path is rebuilt from the download URL in the same way the cache checks look it up.
    val downloadedFile =
        File(
                FileStore.getWidgetPackagesDir(context),
                FileStore.getFileNameFromUrl(model.downloadUrl)
            )
    ResourceImportTask(context) { widgetIds ->
          SimpleAsync(context) {
                // Only the first imported widget id is looked up, and any further ids are ignored.
                widgetIds.firstOrNull()?.let {
                  WidgetRepository2().findWidgetById(it)?.apply {
                    // Each element's manager is prepared before the entity reaches the callback.
                    getElements().forEach { element -> element.elementManager.prepare(context) }
                  }
                }
              }
              .postResultSafely { entity ->
                resolveCallback().onElementSelected(entity)
                dismissProgressDialog()
                dismissAllowingStateLoss()
              }
              .setErrorHandler { error ->
                dismissProgressDialog()
                // On failure the dialog closes and a toast appears, but the sheet stays open so
                // the user can pick again.
                context.showToastText(error.message.resolveErrorMessage(context))
              }
        }
        .execute(downloadedFile)
  }

  private fun importResourceSafely(model: DownloadModel, context: Context) {
    // This catches exceptions thrown while the import is being set up; failures inside the async
    // work go to the error handler above.
    try {
      importDownloadedResource(model, context)
    } catch (e: Exception) {
      context.showToastText(getString(R.string.import_error))
      dismissProgressDialog()
    }
  }

  private fun downloadAndSelectImage(model: DownloadModel) {
    val context = requireContext()
    // A cached image is returned at once, with no progress dialog or download.
    if (FileStore.isOriginCached(model.downloadUrl, context)) {
      val fileName = FileStore.getFileNameFromUrl(model.downloadUrl)
      val selectedFile = File(FileStore.getOriginDir(context), fileName)
      resolveCallback().onFileSelected(selectedFile)
      dismissAllowingStateLoss()
      return
    }
    showProgress(context.getString(R.string.downloading))
    pendingModel = model
    DownloadStarter(context).startDownload(model)
  }

  override fun onItemSelected(model: ElementWidgetWrapper) {
    resolveCallback().onElementSelected(model.entity)
    dismissAllowingStateLoss()
  }

  private fun handleWpgSelection(model: DownloadModel) {
    val context = requireContext()
    if (FileStore.isWidgetPackageCached(model.downloadUrl, context)) {
      importResourceSafely(model, context)
      return
    }
    // If a download is already running, the dialog is reused and only its message changes.
    showProgress(context.getString(R.string.downloading))
    pendingModel = model
    DownloadStarter(context).startDownload(model)
  }

  private fun showProgress(message: String) {
    if (progressDialog?.isShowing == true) {
      progressDialog?.setMessage(message)
    } else {
      progressDialog =
          ProgressDialog.show(
              requireContext(),
              null,
              message,
              false,
              false
          )
    }
  }

  private fun resolveCallback(): SelectionCallback {
    val host: SelectionHost? =
        parentFragment as? SelectionHost ?: activity as? SelectionHost
    return host?.provideCallback() ?: throw RuntimeException()
  }

  override fun onAttach(context: Context) {
    super.onAttach(context)
    // Registering here, and unregistering in onDetach, limits download events to the time the
    // fragment is attached.
    EventBusHelper.register(this)
  }

  private lateinit var binding: DialogFragmentResourceSelectorBinding

  override fun onCreateView(
      inflater: LayoutInflater, container: ViewGroup?,
      savedInstanceState: Bundle?,
  ): View {
    binding =
        DataBindingUtil.inflate(
            inflater,
            R.layout.dialog_fragment_resource_selector,
            container,
            false
        )
    return binding.root
  }

  override fun onDetach() {
    super.onDetach()
    EventBusHelper.unregister(this)

  }

  // Only a finished, successful download gets past this check and acts on pendingModel.
  @Subscribe
  fun onEvent(event: EventBusEvent) {
    // A failed download returns here and leaves pendingModel untouched.
    if (!event.isSuccess) return
    pendingModel?.let { model ->
      val context = requireContext()

      // A widget package keeps the dialog open and moves on to import, which changes its message
      // to the importing text.
      if (model.isWpg) {
        importResourceSafely(model, context)
        return
      }

      dismissProgressDialog()
      // The sheet closes only if the image file is now in the origin directory.
      if (FileStore.isOriginCached(model.downloadUrl, context)) {
        val fileName = FileStore.getFileNameFromUrl(model.downloadUrl)
        val selectedFile = File(FileStore.getOriginDir(context), fileName)
        resolveCallback().onFileSelected(selectedFile)
        dismissAllowingStateLoss()
      }
    }
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    binding.close.setOnClickListener { dismissAllowingStateLoss() }
    val fragments = arrayListOf<Fragment>()
    val titles = arrayListOf<String>()
    addTabs(titles, fragments)
    binding.vp.adapter =
        FragmentAdapter2(childFragmentManager, lifecycle, fragments)
    // The title lambda indexes titles by page position, which relies on addTabs keeping both lists
    // aligned.
    val mediator =
        TabLayoutMediator(
            binding.tabLayout,
            binding.vp,
            true
        ) { tab, position ->
          tab.text = titles[position]
        }
    mediator.attach()

    // 关闭 ViewPager2 内部 RecyclerView 的嵌套滚动
    val recyclerView = binding.vp.children.firstOrNull { it is RecyclerView } as RecyclerView?
    recyclerView?.isNestedScrollingEnabled = false
  }

  override fun onResourceSelected(model: DownloadModel) {
    // The package check runs first, so a model flagged as both package and image is imported. A
    // model that is neither is ignored.
    if (model.isWpg) {
      handleWpgSelection(model)
      return
    }
    if (model.isImage) {
      downloadAndSelectImage(model)
      return
    }
  }

  interface SelectionHost {
    fun provideCallback(): SelectionCallback
  }

  // Both methods default to doing nothing, so a host overrides only the kind of result it expects.
  abstract class SelectionCallback {
    open fun onFileSelected(file: File) {}
    open fun onElementSelected(element: ElementWidgetEntity) {}
  }

  companion object {
    const val TYPE_TEMPLATE = 0
    const val TYPE_WPG = 1
    const val TYPE_GIF = 2
    const val TYPE_EXISTING_WIDGETS = 3

    const val ARG_RESOURCE_TYPE = "resource_type"

    /**
     * The types list is stored in the arguments, so addTabs can rebuild the same tabs after the
     * fragment is recreated.
     */
    fun newInstance(types: ArrayList<Int>): ResourceSelectorFragment {
      val args = Bundle()
      args.putIntegerArrayList(ARG_RESOURCE_TYPE, types)
      val fragment = ResourceSelectorFragment()
      fragment.arguments = args
      return fragment
    }
  }
}
