/*
 * Lets the user pick an archive and unpack it into a temp directory. It lists the images in the
 * archive's "bitmaps" folder and the fonts in its "fonts" folder, under a header showing the
 * picked file's name, and imports the ones the user checks. onImportClick asks for storage
 * permissions and opens a chooser. On an IO thread, copyUriToCache and unzipFile copy and unpack
 * the pick, then the shared adapter is filled on the main thread. The import button runs
 * importResourcesTask on IO, which stores the selected images and fonts, removes the temp files
 * and finishes the activity with RESULT_OK.
 */
package me.sysavan.widgetx.ui.resource

import app.adapter.KwgtImportAdapter
import app.adapter.KwgtResourceAdapter
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.fragment.app.Fragment
import app.entity.WidgetImage
import app.io.copyFile
import app.io.copyStream
import app.io.md5
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.layout.LayoutManagers
import me.sysavan.base.adapter.RecyclerAdapter
import me.sysavan.base.common.PermissionFragment
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.FragmentImportKwgtResourceBinding
import me.sysavan.widgetx.ui.common.CommonActivity
import app.model.KwgtResource
import app.widget3.ImageRepository
import app.util.AppFileManager
import app.util.CacheUtils
import app.util.FileStore
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

class ImportKwgtResourceFragment : PermissionFragment<CommonActivity, FragmentImportKwgtResourceBinding>(),
    KwgtImportAdapter.ImportCallback {

    /**
     * Holds the fileName String header at index 0, followed by KwgtResource rows. Both selection
     * handlers in setupViews rely on this layout.
     */
    private val adapter = RecyclerAdapter()
    /**
     * Last path segment of the picked Uri, shown as the header. It is empty until a pick, or when
     * the Uri has no path segments.
     */
    private var fileName: String = ""

    /**
     * Both item adapters are registered once at construction, before setupViews attaches the
     * shared adapter. KwgtImportAdapter gets this fragment as its ImportCallback.
     */
    init {
        adapter.register(KwgtImportAdapter(this))
        adapter.register(KwgtResourceAdapter())
    }

    companion object {
        @JvmStatic
        fun newInstance(): ImportKwgtResourceFragment {
            val args = Bundle()
            val fragment = ImportKwgtResourceFragment()
            fragment.arguments = args
            return fragment
        }

        /**
         * Starts the host activity for this fragment by LOG_TAG, so the caller gets the RESULT_OK
         * that importResources sets.
         */
        fun launch(fragment: Fragment) {
            CommonActivity.startFromFragmentForResult(
                fragment,
                LOG_TAG,
                24
            )
        }

        const val LOG_TAG = "ImportKwgtResourceFragment"
    }

    override fun onImportClick() {
        checkAndRequestPermissions(
            getString(R.string.request_external_storage_for_file),
            0,
            arrayOf(
                "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE"
            )
        ) {
            val intent = Intent(Intent.ACTION_GET_CONTENT).also {
                it.type = "*/*"
            }
            val pick = Intent.createChooser(
                intent,
                getString(R.string.select_file)
            )
            startForResult(pick, 24) { ok, data ->
                if (ok) {
                    // A pick without data ends here and leaves the list unchanged.
                    val result = data?.data ?: return@startForResult
                    // For example, a Uri ending in /files/pack.zip gives the header "pack.zip".
                    fileName = result.pathSegments.lastOrNull() ?: ""
                    // The context is taken before launching, so the IO work uses it without going
                    // back to the fragment.
                    val context = context ?: return@startForResult
                    GlobalScope.launch(Dispatchers.Main) {
                        val file = withContext(Dispatchers.IO) {
                            // Any failure while copying becomes a null directory, which the loop
                            // below turns into an empty resource list.
                            runCatching { copyUriToCache(context, result) }.getOrNull()
                        }
                        // The fragment may have been removed during the IO work, and if so the
                        // adapter is not updated.
                        if (!isAdded) return@launch
                        val list = ArrayList<KwgtResource>()
                        // Only top-level folders named exactly "bitmaps" and "fonts" are read, one
                        // level deep. Type 0 marks an image and 1 marks a font, matching the
                        // grouping in importResourcesTask.
                        file?.listFiles()?.forEach {
                            if (it.name == "bitmaps") {
                                it.listFiles()?.forEach { image ->
                                    list.add(KwgtResource(image.path, 0))
                                }
                            } else if (it.name == "fonts") {
                                it.listFiles()?.forEach { font ->
                                    list.add(KwgtResource(font.path, 1))
                                }
                            }
                        }
                        // Replaces the whole list, so resources from an earlier pick disappear
                        // while the header stays first.
                        adapter.models = mutableListOf(fileName) + list
                    }
                }
            }
        }
    }

    /**
     * Returns null only when the resolver gives no stream. Otherwise it returns the temp
     * directory, even if unzipping stopped partway.
     */
    private fun copyUriToCache(context: Context, result: Uri): File? {
        val input = context.contentResolver.openInputStream(result) ?: return null
        input.use {
            val manager = AppFileManager.create(context)
            val tempZipFile = manager.getTempZipFile()
            // The output stream is closed before unzipping, so ZipFile reads a fully written file.
            val fos = FileOutputStream(tempZipFile)
            fos.use {
                input.copyStream(fos)
            }
            val dir = manager.getTempFile()
            // Files of an earlier pick are removed first, so only this archive is listed.
            dir.listFiles()?.forEach { old -> old.deleteRecursively() }
            unzipFile(tempZipFile, dir)
            return dir
        }
    }

    /**
     * An archive that cannot be opened stops here with a toast. An error during extraction keeps
     * the entries already written and shows the same toast.
     */
    private fun unzipFile(zipFile: File, outputDir: File) {
        val zip: ZipFile
        val entries: Iterator<ZipEntry>
        try {
            zip = ZipFile(zipFile, ZipFile.OPEN_READ)
            entries = zip.entries().iterator()
        } catch (e: Exception) {
            showToast(getString(R.string.file_error))
            return
        }
        try {
            while (entries.hasNext()) {
                val entry = entries.next()
                // Entries that resolveEntryFile rejects are skipped. Directory entries only create
                // folders.
                if (entry.isDirectory) {
                    val file = resolveEntryFile(outputDir, entry.name) ?: continue
                    if (!file.exists()) file.mkdirs()
                    continue
                } else {
                    val file = resolveEntryFile(outputDir, entry.name) ?: continue
                    // Missing parent folders are created, because an archive may list a file
                    // without a separate entry for its folder.
                    file.parentFile?.takeIf { !it.exists() }?.mkdirs()

                    val ins = zip.getInputStream(entry)
                    ins.use {
                        val os = file.outputStream()
                        os.use {
                            ins.copyStream(os)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            showToast(getString(R.string.file_error))
        }
    }

    /**
     * Resolves name against the canonical outputDir and returns the file only if it is that
     * directory or lies beneath it. With base /tmp/x, "a/../b.png" gives /tmp/x/b.png and is kept,
     * while "../y.png" gives /tmp/y.png and yields null. The separator is appended so that a
     * sibling such as /tmp/xy is not treated as inside.
     */
    private fun resolveEntryFile(outputDir: File, name: String): File? {
        val base = outputDir.canonicalFile
        val file = File(base, name).canonicalFile
        return if (file.path == base.path || file.path.startsWith(base.path + File.separator)) file else null
    }

    override fun getLayoutId() = R.layout.fragment_import_kwgt_resource

    override fun setupViews(savedInstanceState: Bundle?) {
        binding.toolbar.setNavigationOnClickListener {
            activity?.finish()
        }

        val context = requireContext()

        binding.recyclerView.layoutManager = LayoutManagers.newVerticalLinear(context)
        binding.recyclerView.adapter = adapter

        // If any resource row is unchecked, all rows are selected; otherwise the selection is
        // cleared. The String header is left out of the check. For example, 3 resources with 2
        // checked become all selected.
        binding.checkAll.setOnClickListener {
            val unchecked = adapter.models.filter { item ->
                !adapter.isSelected(item) &&
                        item !is String
            }
            if (unchecked.isEmpty()) {
                adapter.clearSelected()
            } else {
                adapter.selectAll()
            }
        }

        adapter.selectMode = 2

        // Until a pick, the list holds only the empty header.
        adapter.models = mutableListOf(fileName)

        adapter.selectionChangedListener = { selectModels ->
            val checked = selectModels.filterIsInstance<KwgtResource>()
            // The first item is the file name header, not a selectable resource
            binding.checkAll.isChecked = checked.size == adapter.itemCount - 1
        }

        binding.btnImport.setOnClickListener {
            importResources(context)
        }
    }

    /**
     * The activity finishes with RESULT_OK once the IO task returns, even when nothing was
     * selected.
     */
    fun importResources(context: Context) {
        GlobalScope.launch(Dispatchers.Main) {
            withContext(Dispatchers.IO) {
                importResourcesTask(context)
            }
            activity?.setResult(Activity.RESULT_OK)
            activity?.finish()
        }
    }

    private fun importResourcesTask(context: Context) {
        // filterIsInstance drops the String header if it is among the selected items.
        val selected = adapter.selectedItems.filterIsInstance<KwgtResource>()
        val groupBy = selected.groupBy { it.type }
        val repository = ImageRepository()
        groupBy[0]?.forEach {
            val file = File(it.path)
            // The image's MD5 names the cached copy and is stored as md5. One timestamp serves as
            // alias, createTime and modifyTime.
            val sign = file.md5()
            val currentTimeMillis = System.currentTimeMillis()
            val path = CacheUtils.writeStreamToFile(context, sign, FileInputStream(file))
            repository.saveImage(
                WidgetImage(
                    path = null,
                    originPath = path,
                    alpha = 255,
                    md5 = sign,
                    alias = currentTimeMillis.toString(),
                    createTime = currentTimeMillis,
                    modifyTime = currentTimeMillis,
                    type = 0
                )
            )
        }

        // Each selected font is copied into the fonts directory under its archive file name.
        groupBy[1]?.forEach {
            val dir = FileStore.getFontsDir(context)
            val sourceFile = File(it.path)
            sourceFile.copyFile(File(dir, sourceFile.name))
        }
        // Temp files are removed after an import. Leaving through the toolbar keeps them until
        // the next pick clears them.
        val fileManager = AppFileManager.create(context)
        val temp = fileManager.getTempZipFile()
        if (temp.exists()) {
            temp.delete()
        }
        val tempDir = fileManager.getTempFile()
        if (tempDir.exists()) {
            tempDir.deleteRecursively()
        }
    }
}
