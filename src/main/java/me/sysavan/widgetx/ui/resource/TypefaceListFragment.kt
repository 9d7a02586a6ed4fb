/*
 * Shows the font files in the app's fonts directory as a list, leaving out files still being
 * downloaded. Tapping an entry either returns its file name to a SelectorActivity host or opens a
 * rename/delete menu. Renaming moves the file, updates stored widgets in the background and remaps
 * TypefaceCache. The list reloads after the font download screen returns (request code 13), on
 * every TypefaceEvent from the event bus, and after each rename or delete.
 */
package me.sysavan.widgetx.ui.resource

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import androidx.appcompat.app.AlertDialog
import androidx.databinding.DataBindingUtil
import async.SimpleAsync
import app.adapter.DownloadMoreDelegate
import app.adapter.EmptyStateAdapter
import app.adapter.TypefaceAdapter
import app.event.EventBusHelper
import app.event.TypefaceEvent
import java.io.File
import app.io.KeyboardHelper
import app.layout.LayoutManagers
import me.sysavan.base.BaseActivity
import me.sysavan.base.BaseFragment
import me.sysavan.base.adapter.RecyclerAdapter
import me.sysavan.base.common.CommonDialogFragment
import me.sysavan.base.databinding.FragmentListBinding
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.DialogTypefaceRenameBinding
import me.sysavan.widgetx.service.foreground.DownloadService
import me.sysavan.widgetx.ui.common.CommonActivity
import me.sysavan.widgetx.ui.common.SelectorActivity
import app.widget4.DialogInfo
import org.greenrobot.eventbus.Subscribe
import app.widget3.WidgetRepository2
import app.util.FileStore
import app.typeface.TypefaceCache

/**
 * Lists the imported typeface files and lets the user pick, rename or delete them.
 */
class TypefaceListFragment : BaseFragment<BaseActivity, FragmentListBinding>() {

    companion object {

        /**
         * Intent extra key for the selected font's bare file name, not its full path.
         */
        const val EXTRA_TYPEFACE = "type_face"

        /**
         * Returns null when the result intent carries no font selection.
         */
        fun fromIntent(intent: Intent): String? {
            return intent.getStringExtra(EXTRA_TYPEFACE)
        }

        @JvmStatic
        fun newInstance(): TypefaceListFragment {
            return TypefaceListFragment().apply {
                arguments = Bundle()
            }
        }
    }

    /**
     * Holds file path strings; a non-empty list ends with a single Unit entry after the paths.
     */
    private val adapter = RecyclerAdapter()

    init {
        // In a SelectorActivity host a tap finishes the activity with RESULT_OK; anywhere else it
        // opens the edit menu.
        adapter.register(TypefaceAdapter { path ->
            if (isHostedInSelector()) {
                Intent().apply {
                    putExtra(EXTRA_TYPEFACE, File(path).name)
                }.also {
                    hostActivity.setResult(Activity.RESULT_OK, it)
                    hostActivity.finish()
                }
            } else {
                showEditDialog(path)
            }
        })
        adapter.register(DownloadMoreDelegate {
            // 13 is the request code of the font download screen
            CommonActivity.LAUNCHER.startFromFragmentForResult(
                this,
                "FontPreviewListFragment",
                13
            )
        })
    }


    /**
     * The repository call runs through SimpleAsync tied to hostActivity, so the file rename itself
     * does not wait for it.
     */
    private fun applyTypefaceInBackground(oldTypefaceName: String, newTypefaceName: String) {
        SimpleAsync(hostActivity) {
            val repository = WidgetRepository2()
            repository.renameWidget(oldTypefaceName, newTypefaceName)
        }.postResultSafely {

        }.setErrorHandler {

        }
    }


    private fun showRenameDialog(path: String) {
        val binding: DialogTypefaceRenameBinding = DataBindingUtil.inflate(
            LayoutInflater.from(requireContext()), R.layout.dialog_typeface_rename, null, false
        )
        CommonDialogFragment.create().apply {
            setDialogProvider {
                val filename = File(path).name
                // Takes the text before the first dot, e.g. "Roboto.ttf" gives "Roboto" and
                // "my.font.ttf" gives "my"; split always returns at least one element, so the
                // fallback is not reached.
                val raw = filename.split(".").firstOrNull() ?: ""
                binding.tietName.setText(raw)
                // Posting delays the cursor move and keyboard until the dialog view is attached.
                binding.root.post {
                    binding.tietName.run {
                        setSelection(length())
                        KeyboardHelper.showKeyboard(this@TypefaceListFragment.hostActivity, this)
                    }
                }
                binding.btnConfirm.setOnClickListener {
                    val renamedFilename = binding.tietName.text.toString()
                    // An unchanged name skips all file work but still dismisses and reloads below.
                    if (renamedFilename != raw) {
                        // only the file name is renamed, the directory part of the path stays
                        val renamedFile = File(File(path).parentFile, filename.replaceFirst(raw, renamedFilename))
                        // The name clash check lists the fonts directory, which is the parent of
                        // every path that reloadTypefaceList produces.
                        if (!FileStore.getFontsDir(this@TypefaceListFragment.hostActivity).list().orEmpty()
                                .contains(renamedFile.name)
                        ) {
                            File(path).renameTo(renamedFile)
                            // Text elements store the full file name, as the picker hands it out.
                            applyTypefaceInBackground(filename, renamedFile.name)
                            // The path string still holds the old name, so this maps the old full
                            // file name to the new one.
                            TypefaceCache.renameTypeface(File(path).name, renamedFile.name)
                        } else {
                            // The error clears after one second, and the early return keeps the
                            // dialog open so the user can pick another name.
                            binding.tilName.error = getString(R.string.filename_is_exists)
                            binding.root.postDelayed({
                                binding.tilName.error = null
                            }, 1000)
                            return@setOnClickListener
                        }
                    }
                    // Runs after a successful rename or an unchanged name, so the list shows the
                    // new file names.
                    dismissAllowingStateLoss()
                    reloadTypefaceList()
                }
                binding.btnCancel.setOnClickListener {
                    dismissAllowingStateLoss()
                }
                AlertDialog.Builder(this@TypefaceListFragment.hostActivity)
                    .setTitle(R.string.rename)
                    .setView(binding.root)
                    .create()
            }
        }.show(hostActivity.supportFragmentManager, null)
    }

    override fun getLayoutId() = R.layout.fragment_list

    override fun setupViews(savedInstanceState: Bundle?) {
        // This list has no create action, so the shared layout's button is hidden.
        binding.fab.hide()
        binding.recyclerView.layoutManager = LayoutManagers.newVerticalLinear(requireContext())
        reloadTypefaceList()
        val emptySpan = SpannableStringBuilder(getString(R.string.font_empty_title))
        // With no fonts the empty state offers a button to the download screen, using the same
        // request code as the list entry.
        adapter.emptyBinder = EmptyStateAdapter(
            DialogInfo(
                R.drawable.ic_svg_no_typeface,
                emptySpan,
                null,
                getString(R.string.goto_download_font)
            ) {
                CommonActivity.LAUNCHER.startFromFragmentForResult(
                    this,
                    "FontPreviewListFragment",
                    13
                )
            })
        binding.recyclerView.adapter = adapter
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Reloads for any result code, since fonts may have been saved before the user left the
        // download screen.
        if (requestCode == 13) {
            reloadTypefaceList()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Registration here pairs with unregistering in onDestroy; events that arrive while the
        // fragment is not added are ignored by the guard in reloadTypefaceList.
        EventBusHelper.register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusHelper.unregister(this)
    }

    @Subscribe
    fun onEvent(e: TypefaceEvent) {
        reloadTypefaceList()
    }

    private fun isHostedInSelector(): Boolean {
        return activity is SelectorActivity
    }

    fun reloadTypefaceList() {
        // When detached or hidden, the current models stay as they are.
        if (isAdded && !isHidden) {
            adapter.models = FileStore.getFontsDir(requireContext())
                .listFiles()?.mapNotNull {
                    // A file whose name is in the download service's set is still being written
                    // and is left out; a null set counts as no downloads.
                    if (DownloadService.downloadingFiles?.contains(it.name) == true) {
                        null
                    } else {
                        it.path
                    }
                }?.takeIf {
                    it.isNotEmpty()
                }?.plus(Unit) ?: emptyList<String>()
        }
    }

    private fun showDeleteDialog(path: String) {
        CommonDialogFragment.create().apply {
            setDialogProvider {
                // Confirm sits on the negative button and cancel on the positive one, so only the
                // negative button deletes.
                AlertDialog.Builder(this@TypefaceListFragment.hostActivity)
                    .setMessage(R.string.delete_typeface_message)
                    .setPositiveButton(R.string.cancel, null)
                    .setNegativeButton(R.string.confirm) { _, _ ->
                        val file = File(path)
                        // Reloads even when the file is already gone, which drops the stale entry.
                        if (file.exists()) {
                            file.delete()
                        }
                        reloadTypefaceList()
                    }
                    .create()
            }
        }.show(hostActivity.supportFragmentManager, null)
    }

    private fun showEditDialog(path: String) {
        CommonDialogFragment.create().apply {
            setDialogProvider {
                AlertDialog.Builder(this@TypefaceListFragment.hostActivity)
                    .setItems(R.array.typeface_edit_items) { dialog, which ->
                        when (which) {
                            0 -> {
                                showRenameDialog(path)
                            }
                            else -> {
                                showDeleteDialog(path)
                            }
                        }
                        dialog.dismiss()
                    }
                    .create()
            }
        }.show(hostActivity.supportFragmentManager, null)
    }
}
