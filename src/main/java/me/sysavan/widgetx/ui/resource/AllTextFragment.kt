/*
 * Shows, in a bottom sheet, the cached text entries of one TextOrigin, loaded page by page. The
 * origin arrives as a parcelable fragment argument. loadPage fetches one page in the background
 * through SimpleAsync and appends the result to the adapter. The scroll listener asks for the next
 * page when scrolling stops on the last row. The first load starts in onActivityCreated, once
 * onCreateView has attached the adapter and layout manager.
 */
package me.sysavan.widgetx.ui.resource

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView
import app.adapter.TextCacheAdapter
import app.entity.TextOrigin
import app.layout.LayoutManagers
import app.util.showToastText
import app.widget3.TextOriginDao
import async.SimpleAsync
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import me.sysavan.base.adapter.RecyclerAdapter
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.FragmentAllTextBinding

class AllTextFragment : BottomSheetDialogFragment() {

    companion object {
        const val TEXT_ORIGIN_ARG = "text_origin"

        /**
         * Only instances made here carry the origin argument that the textOrigin getter needs.
         */
        fun newInstance(textOrigin: TextOrigin) = AllTextFragment().apply {
            arguments = Bundle().apply {
                putParcelable(TEXT_ORIGIN_ARG, textOrigin)
            }
        }
    }

    private lateinit var binding: FragmentAllTextBinding
    private val adapter = RecyclerAdapter().apply {
        register(TextCacheAdapter())
    }
    /**
     * The argument is read again on every access. It throws RuntimeException when the argument is
     * missing or null.
     */
    private val textOrigin: TextOrigin
        get() {
            return arguments?.getParcelable(TEXT_ORIGIN_ARG) ?: throw RuntimeException()
        }

    private var isLastPage = false
    /**
     * Pages are numbered from 1, and currentPage is the last page whose rows were appended.
     */
    private var currentPage = 1
    /**
     * The page most recently asked for. When it equals currentPage + 1, a load is pending, and the
     * scroll listener will not start it twice.
     */
    private var requestedPage = 1

    /**
     * Success moves currentPage to the page and appends the rows. Failure resets requestedPage to
     * currentPage so a later scroll retries. Example: with currentPage 2, a failed page 3 sets
     * requestedPage back to 2, and the next stop at the bottom asks for page 3 again.
     */
    private fun loadPage(context: Context, page: Int) {
        requestedPage = page
        SimpleAsync(context, {
            val id = textOrigin.id
            // An origin without an id gives an empty page and leaves isLastPage unchanged.
            if (id == null) {
                emptyList()
            } else {
                TextOriginDao().getTextOriginCachePage(
                    id,
                    page
                ).let {
                    // a short page means there is nothing more to load
                    isLastPage = it.size < 50
                    it
                }
            }
        }).postResultSafely {
            currentPage = page
            adapter.addModels(it)
        }.setErrorHandler { t ->
            requestedPage = currentPage
            val message = t.message ?: getString(R.string.unknown_error)
            showToastText(context, message)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_all_text, container, false)
        val context = requireContext()
        binding.recyclerView.adapter = adapter
        val layoutManager = LayoutManagers.newVerticalLinear(context)
        binding.recyclerView.layoutManager = layoutManager
        binding.recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // The check runs only when scrolling comes to rest, and the last visible row must
                // be the adapter's final item.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    val lastVisiblePosition = layoutManager.findLastVisibleItemPosition()
                    if (lastVisiblePosition == adapter.itemCount - 1) {
                        if (isLastPage) {
                            return
                        }
                        if (requestedPage != currentPage + 1) {
                            loadPage(context, currentPage + 1)
                        }
                    }
                }
            }
        })
        return binding.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Loads page 1, because currentPage starts at 1.
        loadPage(requireContext(), currentPage)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
