/*
 * Shows a list of feedback channels fetched in the background and opens the chosen channel's link
 * in another app. setupViews first wires the recycler view to an adapter with one channel
 * delegate, then starts an async fetch. On success the fetch hides the progress bar and fills the
 * adapter. On error it shows a message and closes the host activity. Tapping a channel builds a
 * view intent from the channel's data, and any exception while launching it becomes a toast.
 */
package me.sysavan.widgetx.ui.drawer

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import app.adapter.FeedbackChannelAdapter
import app.layout.newVerticalLinear
import app.model.FeedbackChannel
import app.net.ApiManager
import app.util.showToastText
import app.net.resolveErrorMessage
import async.SimpleAsync
import me.sysavan.base.BaseActivity
import me.sysavan.base.BaseFragment
import me.sysavan.base.adapter.RecyclerAdapter
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.FragmentFeedbackBinding

class FeedbackFragment : BaseFragment<BaseActivity, FragmentFeedbackBinding>() {
    lateinit var adapter: RecyclerAdapter

    override fun setupViews(savedInstanceState: Bundle?) {
        binding.recyclerView.layoutManager = requireContext().newVerticalLinear()

        adapter = RecyclerAdapter().also {
            it.register(FeedbackChannelAdapter { channel: FeedbackChannel ->
                try {
                    openFeedbackLink(channel)
                } catch (e: Exception) {
                    hostActivity.showToastText(getString(R.string.cannot_open_feedback_message))
                }
            })
        }

        binding.recyclerView.adapter = adapter

        binding.toolbar.setNavigationOnClickListener {
            hostActivity.finish()
        }

        // The adapter is assigned before the fetch starts, so setModels always has an attached
        // adapter to fill.
        SimpleAsync(requireContext()) {
            ApiManager.getFeedbackChannels()
        }.postResultSafely {
            binding.progressBar.hide()
            adapter.setModels(it)
        }.setErrorHandler {
            showToast(it.message.resolveErrorMessage(requireContext()))
            hostActivity.finish()
        }
    }

    private fun openFeedbackLink(channel: FeedbackChannel) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(channel.data)
        // The link opens in its own task rather than on this activity's back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    override fun getLayoutId(): Int = R.layout.fragment_feedback

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        const val TAG = "FeedbackFragment"
        @JvmStatic
        fun newInstance(): FeedbackFragment {
            return FeedbackFragment()
        }
    }
}
