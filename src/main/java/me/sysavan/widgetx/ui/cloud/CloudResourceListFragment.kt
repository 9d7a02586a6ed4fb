/*
 * Shows one type of cloud resource as a two-column staggered grid, loading pages from ApiClient
 * and appending them as the user scrolls to the end. The type comes from the arguments set by
 * create and picks the loader in getPage. currentPage, lastRequestedPage and isLoading together
 * decide whether another page may be requested, and taps on an item go to whichever parent
 * fragment or activity implements ResourceSelectionListener.
 */
package me.sysavan.widgetx.ui.cloud

import android.content.Context
import android.os.Bundle
import androidx.recyclerview.widget.RecyclerView
import app.net.ApiClient
import async.SimpleAsync
import app.adapter.DownloadModelDelegate
import app.net.resolveErrorMessage
import app.layout.LayoutManagers
import me.sysavan.base.BaseActivity
import me.sysavan.base.BaseFragment
import me.sysavan.base.adapter.RecyclerAdapter
import me.sysavan.base.databinding.FragmentListBinding
import me.sysavan.widgetx.R
import app.model.DownloadModel
import app.model.Page
import app.view.gone
import app.view.visible

class CloudResourceListFragment : BaseFragment<BaseActivity, FragmentListBinding>() {
    private val adapter = RecyclerAdapter()
    private val api = ApiClient()

    /**
     * currentPage is the last page appended; lastRequestedPage is the page in flight or last asked
     * for, and is reset to currentPage after a failed request.
     */
    private var currentPage = 0
    private var lastRequestedPage = 0

    /**
     * Set from the page's isLast flag, so once the final page arrives it stays true and loadPage
     * returns early on every later call.
     */
    private var isLoading = false

    private var resourceType = 4

    init {
        // The listener is looked up on each tap rather than here, since no parent or activity is
        // attached yet when init runs.
        adapter.register(DownloadModelDelegate { resource: DownloadModel ->
            getCallback().onResourceSelected(resource)
        })
    }

    override fun onLazyInit() {
        super.onLazyInit()
        getArgument<Int>(TYPE_KEY)?.let {
            resourceType = it
        }
        // 加载第一页数据
        loadPage(requireContext())
    }

    override fun setupViews(savedInstanceState: Bundle?) {
        binding.progress.show()
        gone(binding.recyclerView)
        binding.recyclerView.apply {
            adapter = this@CloudResourceListFragment.adapter
            val layoutManager =
                LayoutManagers.newVerticalStaggered(2)
            this.layoutManager = layoutManager
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        // 是否滚动到底部了
                        val findLastVisibleItemPositions = layoutManager.findLastVisibleItemPositions(IntArray(2))
                        if (findLastVisibleItemPositions.contains(this@CloudResourceListFragment.adapter.itemCount - 1)) {
                            // Blocks a repeat request for the same page while one is pending:
                            // after asking for page 2, lastRequestedPage stays 2 until success
                            // moves currentPage to 2 or an error drops it back to 1.
                            if (lastRequestedPage != currentPage + 1) {
                                loadPage(recyclerView.context, currentPage + 1)
                            }
                        }
                    }
                }
            })
        }
    }

    private fun getPage(page: Int): Page<DownloadModel> {
        // Types 4, 8 and 16 pick their own loader; any other value falls back to pictures.
        return when (resourceType) {
            4 ->
                api.loadPictures(page)
            8 ->
                api.loadGifs(page)
            16 ->
                api.loadWpgs(page)
            else ->
                api.loadPictures(page)
        }
    }


    private fun getCallback(): ResourceSelectionListener {
        val parentFragment2 = parentFragment
        if (parentFragment2 is ResourceSelectionListener) {
            return parentFragment2
        }
        val activity = getActivity()
        if (activity is ResourceSelectionListener) {
            return activity
        }
        // Thrown when neither the parent fragment nor the activity implements the listener.
        throw RuntimeException()
    }

    private fun loadPage(context: Context, page: Int = 1) {
        if (isLoading) return
        // Recorded before the request starts so the scroll check treats this page as already asked
        // for.
        lastRequestedPage = page
        SimpleAsync(context, {
            getPage(page)
        }).postResultSafely{
            adapter.addModels(it.data)
            binding.progress.hide()
            visible(binding.recyclerView)
            currentPage = page
            isLoading = it.isLast
        }.setErrorHandler {
            lastRequestedPage = currentPage
            val error = resolveErrorMessage(it.message, context)
            showToast(error)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_list
    }

    interface ResourceSelectionListener {
        fun onResourceSelected(model: DownloadModel)
    }

    companion object {
        const val TYPE_KEY = "type"

        fun create(type: Int): CloudResourceListFragment {
            val bundle = Bundle()
            bundle.putInt(TYPE_KEY, type)
            val fragment: CloudResourceListFragment = CloudResourceListFragment()
            fragment.setArguments(bundle)
            return fragment
        }

        fun newInstance(type: Int) = create(type)
    }
}
