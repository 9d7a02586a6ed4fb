/*
 * Shows a two-column grid of fonts fetched page by page from ApiClient, and tapping an item starts
 * a download of that font's file through DownloadService. Each page is loaded off the main thread
 * by SimpleAsync. The results are appended both to the fonts list and to the adapter, so both keep
 * the same order. That shared order lets a DownloadEvent received over the event bus be mapped
 * back to a grid position and redrawn. Paging state lives in requestedPage, loadedPage and
 * isLastPage, which the scroll listener and loadPage read and update together.
 */
package me.sysavan.widgetx.ui.resource.font

import android.content.Context
import android.os.Bundle
import androidx.recyclerview.widget.RecyclerView
import async.SimpleAsync
import app.adapter.FontPreviewAdapter
import app.net.resolveErrorMessage
import app.event.DownloadEvent
import app.event.EventBusHelper
import java.net.URLEncoder
import app.layout.LayoutManagers
import me.sysavan.base.BaseFragment
import me.sysavan.base.adapter.RecyclerAdapter
import me.sysavan.base.databinding.FragmentListSimpleBinding
import me.sysavan.widgetx.R
import me.sysavan.widgetx.service.foreground.DownloadService
import me.sysavan.widgetx.ui.common.CommonActivity
import app.model.DownloadInfo
import app.model.FontData
import app.net.ApiClient
import org.greenrobot.eventbus.Subscribe
import app.util.FileStore

class FontPreviewListFragment : BaseFragment<CommonActivity, FragmentListSimpleBinding>() {

    companion object {
        const val TAG = "FontPreviewListFragment"

        @JvmStatic
        fun newInstance(): FontPreviewListFragment {
            val bundle = Bundle()
            val fragment = FontPreviewListFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Page number of the most recent request, which may still be in flight; it is compared with
     * loadedPage to block duplicate requests.
     */
    private var requestedPage = 0
    /**
     * Last page whose results reached the adapter; it stays at 0 until the first load succeeds.
     */
    private var loadedPage = 0
    private var isLastPage = false
    private val fonts = ArrayList<FontData>()
    /**
     * The click callback from FontPreviewAdapter hands each tapped FontData to downloadFont.
     */
    private val adapter = RecyclerAdapter().apply {
        register(FontPreviewAdapter { fontData: FontData, position: Int ->
            downloadFont(fontData, position)
        })
    }

    override fun getLayoutId(): Int = R.layout.fragment_list_simple

    override fun setupListeners(arguments: Bundle?) {
        super.setupListeners(arguments)
        // The first page is requested here, so the grid is filled without waiting for a scroll.
        loadPage(1)
    }

    override fun setupViews(arguments: Bundle?) {
        binding.recyclerView.adapter = adapter
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        binding.toolbar.setNavigationOnClickListener { hostActivity.finish() }
        binding.toolbar.setTitle(R.string.typeface)
        val layoutManager = LayoutManagers.newGrid(requireContext(), 2)
        binding.recyclerView.layoutManager = layoutManager
        binding.recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Load the next page once the list has been scrolled to its last item
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    val visibleCount = layoutManager.findLastVisibleItemPosition()
                    if (visibleCount == adapter.itemCount - 1) {
                        // For example, with loadedPage 2 and page 3 still loading, requestedPage
                        // is 3 and the check skips the call; once page 3 arrives, the next idle
                        // scroll at the end asks for page 4.
                        if (requestedPage != loadedPage + 1) {
                            loadPage(loadedPage + 1)
                        }
                    }
                }
            }
        })
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Registration happens in onAttach and removal in onDestroy, so download events keep
        // arriving while the fragment's view is recreated.
        EventBusHelper.register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusHelper.unregister(this)
    }

    @Subscribe
    fun onEvent(event: DownloadEvent) {
        // The filename is URL-encoded before matching against the end of each fontUrl; for
        // example, a space in "a b.ttf" becomes "+", giving "a+b.ttf". No match yields -1, which
        // the range check below drops.
        val encodedPath = URLEncoder.encode(event.filename)
        val currentIndex = fonts.indexOfFirst { it.fontUrl?.endsWith(encodedPath) == true }
        if (currentIndex in 0 until fonts.size) {
            adapter.notifyItemChanged(currentIndex)
        }
    }

    private fun downloadFont(font: FontData, position: Int) {
        val path = FileStore.getFontsDir(requireContext())
        val fontUrl = font.fontUrl
        // A font without a URL cannot be downloaded, so the user only sees a generic error toast.
        if (fontUrl == null) {
            showToast(getString(R.string.unknown_error))
            return
        }
        val downloadInfo = DownloadInfo.create(path, fontUrl)
        DownloadService.start(hostActivity, downloadInfo)
    }

    private fun loadPage(page: Int) {
        // Once a page has reported isLast, every later call returns here and the paging counters
        // are left unchanged.
        if (isLastPage) {
            return
        }
        // A detached fragment has no context, so the call returns without marking the page as
        // requested.
        val context = context ?: return
        requestedPage = page
        SimpleAsync(context) {
            val result = ApiClient().loadFonts(page)
            // This runs on the background thread and fills fonts before the adapter is updated in
            // postResultSafely.
            isLastPage = result.isLast
            fonts.addAll(result.data)
            result.data
        }
            .postResultSafely {
                adapter.addModels(it)
                binding.progressBar.hide()
                // loadedPage advances only after a successful load; on error requestedPage is set
                // back to it so the same page can be requested again.
                loadedPage = page
            }
            .setErrorHandler {
                // Resetting requestedPage lets the next idle scroll at the end request the same
                // page again.
                requestedPage = loadedPage
                showToast(resolveErrorMessage(it.message, context))
            }
    }
}
