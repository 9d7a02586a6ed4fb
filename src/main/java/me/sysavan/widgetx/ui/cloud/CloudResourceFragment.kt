/*
 * Hosts three cloud resource lists (types 4, 8 and 16) in a tabbed pager and, on first creation
 * only, fetches the signed-in user's publisher record to store its externalId through
 * AccountManager. Each list reports taps back through ResourceSelectionListener, and this fragment
 * then opens the download screen for the chosen model. A non-OK result for request code 16 moves a
 * parent MainFragment to its widget tab.
 */
package me.sysavan.widgetx.ui.cloud

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.google.android.material.tabs.TabLayoutMediator
import app.account.AccountManager
import app.net.ApiClient
import async.SimpleAsync
import app.net.resolveErrorMessage
import me.sysavan.base.BaseFragment
import me.sysavan.base.adapter.FragmentAdapter2
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.FragmentCloundResourceBinding
import me.sysavan.widgetx.ui.MainFragment
import me.sysavan.widgetx.ui.common.CommonActivity
import app.model.DownloadModel

class CloudResourceFragment : BaseFragment<CommonActivity, FragmentCloundResourceBinding>(), CloudResourceListFragment.ResourceSelectionListener {

    private val repository = ApiClient()

    override fun setupViews(savedInstanceState: Bundle?) {
        binding.c.setOnClickListener { onBackClick() }
        binding.ibUpload.setOnClickListener(::onUploadClick)

        // Pager order fixes the type per tab: position 0 is type 4 (picture), 1 is 8 (gif) and 2
        // is 16 (wpg), matching the tabs array below.
        val fragments = arrayListOf<Fragment>(
            CloudResourceListFragment.create(4),
            CloudResourceListFragment.create(8),
            CloudResourceListFragment.create(16)
        )
        binding.d.adapter = FragmentAdapter2(childFragmentManager, lifecycle, fragments)
        // With only three pages, a limit of 2 keeps every page within reach of the current one
        // retained while switching tabs.
        binding.d.offscreenPageLimit = 2
        val tabs = arrayOf(getString(R.string.picture), getString(R.string.gif), getString(R.string.wpg))
        TabLayoutMediator(binding.b, binding.d) { tab, position ->
            tab.text = tabs[position]
        }.attach()
        // Skipped on recreation, so a rotation does not fetch the publisher again.
        if (savedInstanceState == null) {
            loadCloudResources()
        }
    }

    private fun onBackClick() {
        hostActivity.finish()
    }

    private fun onUploadClick(view: View) {
        UploadResourceFragment.launch(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only results other than RESULT_OK go on; for request code 16 such a result switches a
        // MainFragment parent to its widget tab, and any other parent is left alone.
        if (resultCode == Activity.RESULT_OK) {
            return
        }
        if (requestCode == 16) {
            val parentFragment2 = parentFragment
            if (parentFragment2 is MainFragment) {
                parentFragment2.showWidgetTab()
            }
        }
    }

    /**
     * 获取当前用户的发布者信息并保存其外部id
     */
    fun loadCloudResources() {
        if (AccountManager.isLoggedOut()) {
            return
        }
        val context = requireContext()
        SimpleAsync(context, {
            val userInfo = AccountManager.getUserInfo(context) ?: throw RuntimeException(
                "user not found"
            )
            repository.fetchPublisher(userInfo.uniqueId)
        }).postResultSafely { publisher ->
            val externalId = publisher!!.externalId ?: throw NullPointerException("externalId is null")
            AccountManager.setExternalId(externalId)
        }.setErrorHandler { throwable ->
            if (throwable is NullPointerException) {
                EditPublisherFragment.startForResult(this, false)
            } else {
                showToast(resolveErrorMessage(throwable.message, context))
            }
        }
    }

    override fun onResourceSelected(model: DownloadModel) {
        DownloadPictureFragment.launch(this, model)
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_clound_resource
    }

    companion object {
        const val TAG = "CloudResourceFragment"

        fun show(fragment: Fragment) {
            CommonActivity.startFromFragment(fragment, TAG)
        }

        @JvmStatic
        fun newInstance(): CloudResourceFragment {
            return CloudResourceFragment()
        }
    }
}
