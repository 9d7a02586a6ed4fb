/*
 * Previews a WPG file, which is treated as a zip archive. It opens the archive, collects the
 * entries whose names contain "preview.png" and pages through them in a ViewPager2.
 * ZipPreviewAdapter reads each image from the same ZipFile. Buttons on the screen unzip the
 * archive with UnzipWpgTask, share it, or delete it after a confirmation dialog. The launcher
 * helpers put the file path into the argument bundle under KEY_FILENAME and open CommonActivity
 * with this fragment's TAG.
 */
package me.sysavan.widgetx.ui.resource.wpg

import android.os.Bundle
import androidx.fragment.app.Fragment
import app.adapter.ZipPreviewAdapter
import app.event.EventBusHelper
import app.event.WpgDeletedEvent
import me.sysavan.base.BaseActivity
import me.sysavan.base.BaseFragment
import me.sysavan.base.adapter.RecyclerAdapter
import me.sysavan.base.common.CommonDialogFragment
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.FragmentWpgPreviewBinding
import me.sysavan.widgetx.ui.common.CommonActivity
import me.sysavan.widgetx.ui.common.adapters.ViewPager2AdapterDecorator
import me.sysavan.widgetx.ui.common.fragments.FileShareDialogFragment
import app.util.Logger
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

class WpgPreviewFragment : BaseFragment<BaseActivity, FragmentWpgPreviewBinding>() {

    companion object {
        const val TAG = "WpgPreviewFragment"

        const val KEY_FILENAME = "filename"

        @JvmStatic
        fun newInstance(params: Bundle?): WpgPreviewFragment {
            val fragment = WpgPreviewFragment()
            fragment.arguments = params
            return fragment
        }

        fun openInFragment(fragment: Fragment, filePath: String) {
            val arguments = Bundle()
            arguments.putString(KEY_FILENAME, filePath)
            CommonActivity.LAUNCHER.startFromFragment(fragment, TAG, arguments)
        }

        fun openInActivity(activity: BaseActivity, filePath: String) {
            val arguments = Bundle()
            arguments.putString(KEY_FILENAME, filePath)
            CommonActivity.LAUNCHER.start(activity, TAG, arguments)
        }
    }

    private val adapter = RecyclerAdapter()

    override fun getLayoutId(): Int = R.layout.fragment_wpg_preview

    override fun setupViews(arguments: Bundle?) {
        // The cast throws if the filename argument is absent or is not a String, so callers should
        // use openInFragment or openInActivity.
        val filename = getArgument<Any>(KEY_FILENAME) as String
        val wpgFile = File(filename)
        binding.toolbar.title = wpgFile.name
        val selected = mutableListOf<ZipEntry>()
        // If the file cannot be opened as a zip, the error is logged, a toast is shown, the
        // activity is finished, and the method returns before any button is wired.
        val zipFile = try {
            ZipFile(wpgFile)
        } catch (wrong: Exception) {
            Logger.error(WpgPreviewFragment::class.java, wrong.message, wrong)
            showToast(getString(R.string.wrong_wpg))
            hostActivity.finish()
            return
        }
        zipFile.entries().iterator().forEach {
            // This is a substring match, so entries in subfolders, such as "x/preview.png", are
            // included as well.
            if (it.name.contains("preview.png")) {
                selected.add(it)
            }
        }
        // The pager gets the shared RecyclerAdapter wrapped by the decorator, and models are set
        // only after the item adapter is registered.
        binding.viewPager.adapter = ViewPager2AdapterDecorator(adapter)
        adapter.register(ZipPreviewAdapter { zipFile })
        adapter.setModels(selected)
        binding.deleteButton.setOnClickListener { showDeleteDialog(wpgFile) }
        binding.unzipButton.setOnClickListener {
            UnzipWpgTask(requireContext()) {
                // An empty result from the task is reported as an invalid WPG file.
                showToast(getString(if (it.isEmpty()) R.string.wrong_wpg else R.string.unzip_wpg_success))
            }
                .execute(wpgFile)
        }
        binding.shareButton.setOnClickListener {
            FileShareDialogFragment.newInstance(wpgFile.path).show(requireFragmentManager(), null)
        }
        binding.toolbar.setOnClickListener { hostActivity.finish() }
    }

    private fun showDeleteDialog(wpgFile: File) {
        val dialog = CommonDialogFragment()
        dialog.setMessage(getString(R.string.delete_wpg_message, wpgFile.name))
        dialog.setPositiveText(getString(R.string.confirm))
        // After deleting the file, a WpgDeletedEvent is posted so that other subscribers can
        // update, and then this screen closes.
        dialog.setPositiveListener { _, _ ->
            wpgFile.delete()
            EventBusHelper.post(WpgDeletedEvent())
            hostActivity.finish()
        }
        dialog.setNegativeText(getString(R.string.cancel))
        dialog.show(requireFragmentManager(), null)
    }
}
