/*
 * Lists image files from the FileStore origin directory in a three-column grid, newest first. The
 * user picks one or several, and the picks go back to SelectorActivity as file URIs. Selection
 * lives in two sets kept in step: positions, which the SelectorAdapter reads to draw checked
 * cells, and paths, which become the result. onPrepare copies the multi-select flag and MIME
 * filter from the host. setupViews then wires the confirm button and loads the files off the main
 * thread, and confirm packs the path set into RESULT_URIS and finishes the host.
 */
package me.sysavan.widgetx.ui.common.fragments

import app.adapter.SelectorAdapter
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import async.SimpleAsync
import app.io.DensityUtils
import app.layout.LayoutManagers
import me.sysavan.base.BaseFragment
import me.sysavan.base.databinding.FragmentListBinding
import me.sysavan.widgetx.R
import me.sysavan.widgetx.ui.common.SelectorActivity
import me.sysavan.widgetx.ui.common.photoview.OriginImageViewActivity
import app.util.FileStore
import app.util.ensureFileScheme
import app.util.error

class ImageSelectorFragment : BaseFragment<SelectorActivity, FragmentListBinding>() {

    override fun getLayoutId(): Int = R.layout.fragment_list

    /**
     * Shared by reference with SelectorAdapter, and every change is followed by
     * notifyDataSetChanged so the grid redraws the marks.
     */
    private val selectedPositions = HashSet<Int>()
    private val selectedPaths = HashSet<String>()
    private var multiSelect = false
    /**
     * This is lateinit, so it must be set in onPrepare before the background listing reads it; an
     * empty list means no MIME filter at all.
     */
    private lateinit var mimeTypes: ArrayList<String>
    private val adapter = me.sysavan.base.adapter.RecyclerAdapter().apply {
        register(SelectorAdapter(selectedPositions, { path, position ->
            if (selectedPositions.contains(position)) {
                selectedPositions.remove(position)
                selectedPaths.remove(path)
            } else {
                if (!multiSelect) {
                    selectedPositions.clear()
                    selectedPaths.clear()
                }
                selectedPositions.add(position)
                selectedPaths.add(path)
            }
            if (!multiSelect) {
                hostActivity.selectedCount = selectedPositions.size
            }
            notifyDataSetChanged()
        }, { path, view, position ->
            OriginImageViewActivity.start(hostActivity, path, false)
        }))
    }

    override fun onPrepare(savedInstanceState: Bundle?) {
        super.onPrepare(savedInstanceState)
        multiSelect = hostActivity.isMultiSelect
        mimeTypes = hostActivity.intent.getStringArrayListExtra(MIME_TYPE) ?: ArrayList()
    }

    override fun setupViews(savedInstanceState: Bundle?) {
        binding.root.setBackgroundColor(
            DensityUtils.getThemeColor(hostActivity, R.attr.backgroundNormalDark)
        )
        binding.recyclerView.adapter = adapter
        binding.recyclerView.layoutManager = LayoutManagers.newGrid(hostActivity, 3)
        hostActivity.setOnConfirmClickListener {
            val intent = Intent()
            // HashSet iteration yields the URIs in no fixed order, not the order in which the user
            // tapped them.
            val uriList = selectedPaths.map {
                Uri.parse(it.ensureFileScheme())
            }
            val list = ArrayList(uriList)
            intent.putParcelableArrayListExtra(RESULT_URIS, list)
            hostActivity.setResult(Activity.RESULT_OK, intent)
            hostActivity.finish()
        }
        if (multiSelect) {
            // In multi-select the count is set to -1 here and the click handler never updates it;
            // in single-select it starts at 0 and then follows the set size.
            hostActivity.selectedCount = -1
        } else {
            hostActivity.selectedCount = 0
        }
        SimpleAsync(hostActivity) {
            FileStore
                .getOriginDir(hostActivity)
                .listFiles()
                ?.sortedByDescending { it.lastModified() }
                ?.mapNotNull {
                    if (mimeTypes.isEmpty() || mimeTypes.contains(FileStore.getImageMimeType(it))) {
                        it.path
                    } else {
                        null
                    }
                }
                .orEmpty()
        }
            .postResultSafely { data ->
                adapter.setModels(data)
            }
            .setErrorHandler {
                this@ImageSelectorFragment.error(it.message, it)
            }
    }

    companion object {
        const val RESULT_URIS = "result_uris"
        const val MIME_TYPE = "mime_type"

        @JvmStatic
        fun newInstance(): ImageSelectorFragment {
            val args = Bundle()
            val fragment = ImageSelectorFragment()
            fragment.arguments = args
            return fragment
        }

        /**
         * Returns an empty list when the intent carries no RESULT_URIS extra.
         */
        fun parseResultUris(intent: Intent): List<Uri> {
            return intent.getParcelableArrayListExtra<Uri>(RESULT_URIS).orEmpty()
        }
    }
}
