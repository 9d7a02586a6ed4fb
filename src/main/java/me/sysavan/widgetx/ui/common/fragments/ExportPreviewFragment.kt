/*
 * Lets the user name and export a set of widgets into a package file, then share it. The launch
 * helpers pass a list of WidgetPair in the arguments; onPrepare reads it, and loadProviders turns
 * each pair into a WidgetEntry, keeping the valid ones in providers and showing their models in
 * the list. The export button hands providers, the file and author names and the checkbox state to
 * ExportTask, which reports back through onProgress, onComplete and onFailed. outputFile holds the
 * last exported file, which the share button reopens until the file name text changes.
 */
package me.sysavan.widgetx.ui.common.fragments

import app.account.AccountManager
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.view.WindowManager
import async.SimpleAsync
import app.adapter.WidgetPreviewDelegate
import app.export.ExportTask
import app.io.KeyboardHelper
import me.sysavan.base.BaseActivity
import me.sysavan.base.BaseFragment
import me.sysavan.base.adapter.RecyclerAdapter
import me.sysavan.base.common.CommonDialogFragment
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.FragmentExportPreviewBinding
import me.sysavan.widgetx.ui.common.CommonActivity
import app.prefs.getBoolean
import app.prefs.putBoolean2
import app.util.FileStore
import app.util.formatDate
import app.view.gone
import app.view.visible
import app.widget.factory.WidgetFactory
import app.widget.factory.WidgetModel
import app.widget.factory.WidgetEntry
import java.io.File
import java.util.Date

class ExportPreviewFragment : BaseFragment<BaseActivity, FragmentExportPreviewBinding>(),
    ExportTask.ExportListener {
    /**
     * Filled only by loadProviders, in the same order as the adapter rows.
     */
    private val providers = arrayListOf<WidgetEntry>() //要导出的Provider列表
    /**
     * Set by onComplete or shareExportedFile and read by the share button; null until one of those
     * runs.
     */
    private var outputFile: File? = null //导出的文件

    private val adapter by lazy {
        RecyclerAdapter().apply {
            bind(WidgetModel::class.java, WidgetPreviewDelegate())
        }
    }

    /**
     * 开始导出
     */
    private fun startExport(forceExport: Boolean = false) {
        // A blank file name falls back to a fresh default name, so clearing the field still
        // exports; a blank author is passed as null rather than an empty string.
        var fileName = binding.tieFilename.text.toString()
        if (fileName.isBlank()) {
            fileName = defaultFilename()
        }
        var authorName: String? = binding.tieAuthor.text.toString()
        if (authorName.isNullOrBlank()) {
            authorName = null
        }
        // forceExport is false from the export button and true only after the user confirms
        // overwriting in onFailed; the progress dialog opened next is closed by onProgress or
        // onFailed.
        ExportTask(
            hostActivity,
            fileName,
            authorName,
            binding.checkBox.isChecked,
            forceExport,
            this
        ).execute(*providers.toTypedArray())
        showProgress(getString(R.string.creating_pwg))
    }

    private fun defaultFilename(): String {
        // App name, an underscore and the current time as yyyyMMddhhmmss, with every space then
        // turned into an underscore, so an app name "A B" gives A_B_ followed by the 14 digits.
        return (getString(R.string.app_name) + "_" + Date().formatDate("yyyyMMddhhmmss")).replace(
            ' ',
            '_'
        )
    }

    /**
     * 根据WidgetPair加载对应的Provider
     */
    private fun loadProviders(list: ArrayList<WidgetPair>) {
        // Each pair is loaded by the factory for its type, and entries whose isValid() is false
        // are skipped, so providers can be shorter than the argument list.
        SimpleAsync(hostActivity) {
            val temp = arrayListOf<WidgetEntry>()
            list.forEach {
                val provider = WidgetFactory.createWidget(it.type).load(hostActivity, it.id)
                if (provider.isValid()) {
                    temp.add(provider)
                }
            }
            temp
        }.postResultSafely {
            providers.clear()
            providers.addAll(it)
            adapter.setModels(it.map { provider -> provider.toModel() })
        }.setErrorHandler {
            showToast(it.message.toString())
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onPrepare(savedInstanceState: Bundle?) {
        super.onPrepare(savedInstanceState)
        // Without the widget list there is nothing to export, so the host is closed and onPrepare
        // returns before the adapter is attached.
        val list = getArgument(WIDGET_IDS_KEY) as ArrayList<WidgetPair>? ?: run {
            hostActivity.finish()
            return
        }
        binding.recyclerView.setAdapter(adapter)
        loadProviders(list)
    }

    private fun shareExportedFile() {
        // Reached when the user declines overwriting: points at the existing package named after
        // the field, with .wpg for exactly one provider and .wpgs otherwise (two, three or none),
        // and opens the share dialog for it.
        val file = File(
            FileStore.getWidgetPackagesDir(requireContext()),
            binding.tieFilename.text.toString() + if (providers.size == 1) ".wpg" else ".wpgs"
        )
        visible(binding.btnShare)
        outputFile = file
        FileShareDialogFragment.newInstance(file.path).show(requireFragmentManager(), null)
    }


    override fun setupViews(savedInstanceState: Bundle?) {
        binding.toolbar.setNavigationOnClickListener {
            hostActivity.finish()
        }
        //读取用户信息
        AccountManager.getCurrentUser(hostActivity)?.let {
            binding.tieAuthor.setText(it.nickname ?: "")
        }
        binding.tieFilename.setText(defaultFilename())
        // When the file name field loses focus, a check 200 ms later hides the keyboard only if
        // focus has not moved to the author field, so switching between the two fields keeps it
        // open.
        binding.tieFilename.setOnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                v.postDelayed({
                    if (!binding.tieAuthor.hasFocus() && !v.hasFocus()) {
                        v.requestFocus()
                        KeyboardHelper.hideKeyboard(hostActivity, hostActivity.window)
                        v.clearFocus()
                    }
                }, 200)
            }
        }
        binding.tieFilename.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            // Any edit hides the share button, since outputFile belongs to the name used by the
            // previous export.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                gone(binding.btnShare)
            }
        })
        // Same rule as the file name field, but the delayed check is only scheduled when focus did
        // not go straight to the file name field.
        binding.tieAuthor.setOnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                if (!binding.tieFilename.hasFocus()) {
                    v.postDelayed({
                        if (!binding.tieFilename.hasFocus() && !v.hasFocus()) {
                            v.requestFocus()
                            KeyboardHelper.hideKeyboard(hostActivity, hostActivity.window)
                            v.clearFocus()
                        }
                    }, 200)
                }
            }
        }
        binding.btnExport.setOnClickListener {
            startExport()
        }
        binding.btnShare.setOnClickListener {
            // The file may have been removed since export; then the user is told and the button is
            // hidden instead of opening the share dialog.
            if (outputFile != null) {
                if (outputFile!!.exists()) {
                    FileShareDialogFragment.newInstance(outputFile!!.path).show(
                        requireFragmentManager(),
                        null
                    )
                } else {
                    showToast(getString(R.string.share_file_but_not_exist))
                    gone(binding.btnShare)
                }
            }
        }
    }


    /**
     * 导出完成
     */
    override fun onComplete(file: File) {
        // The share button and the tip or share dialog appear after 1 s, the same delay onProgress
        // waits before closing the progress dialog.
        outputFile = file
        binding.root.postDelayed({
            visible(binding.btnShare)
            // 首次导出时只显示提示，之后直接展示文件分享框
            if (getBoolean("show_export_wpg_tip", true)) {
                // The flag is cleared as the tip is shown, so every later export goes straight to
                // the share dialog.
                putBoolean2("show_export_wpg_tip", false)
                val dialogFragment = CommonDialogFragment.newInstance()
                dialogFragment.setMessage(getString(R.string.view_wpg_list_message))
                dialogFragment.setNegativeText(getString(R.string.i_know))
                dialogFragment.isCancelable = false
                dialogFragment.show(requireFragmentManager(), null)
            } else {
                FileShareDialogFragment.newInstance(file.path).show(
                    requireFragmentManager(),
                    null
                )
            }
        }, 1000)
    }

    override fun onFailed(code: Int) {
        dismissProgress()
        // 1: 目标文件已存在
        if (code == 1) {
            val dialogFragment = CommonDialogFragment.newInstance()
            dialogFragment.setMessage(getString(R.string.export_file_exists_message))
            dialogFragment.setPositiveText(getString(R.string.confirm))
            // Confirming reruns the export with forceExport set, reading the current field values
            // again; cancelling shares the file already stored under that name.
            dialogFragment.setPositiveListener { _, _ ->
                // 覆盖
                startExport(true)
            }
            dialogFragment.setNegativeText(getString(R.string.cancel))
            dialogFragment.setNegativeListener { dialog, _ ->
                dialog.dismiss()
                shareExportedFile()
            }
            dialogFragment.show(requireFragmentManager(), null)
        } else {
            showToast(getString(R.string.export_fail))
        }
    }

    override fun onProgress(progress: Int) {
        // Intermediate values are ignored; at 100 the progress dialog stays up one more second
        // before closing.
        if (progress == 100) {
            binding.root.postDelayed({
                dismissProgress()
            }, 1000)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // While attached the window does not resize for the keyboard; onDetach sets ADJUST_RESIZE
        // again before detaching.
        hostActivity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
    }

    override fun onDetach() {
        hostActivity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        super.onDetach()
    }

    data class WidgetPair(val id: Long, val type: String) :
        Parcelable {
        /**
         * Reads in the order writeToParcel writes, id then type; a null type string becomes an
         * empty string.
         */
        constructor(parcel: Parcel) : this(
            parcel.readLong(),
            parcel.readString() ?: ""
        )

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeLong(id)
            parcel.writeString(type)
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * The name CREATOR is what Android's Parcelable lookup needs to rebuild the list passed
         * through the arguments Bundle.
         */
        companion object CREATOR : Parcelable.Creator<WidgetPair> {
            override fun createFromParcel(parcel: Parcel): WidgetPair {
                return WidgetPair(parcel)
            }

            override fun newArray(size: Int): Array<WidgetPair?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_export_preview
    }

    companion object {
        const val TAG: String = "ExportPreviewFragment"
        const val WIDGET_IDS_KEY = "widget_ids"

        @JvmStatic
        fun newInstance(args: Bundle): ExportPreviewFragment {
            val fragment = ExportPreviewFragment()
            fragment.arguments = args
            return fragment
        }

        /**
         * Both launchers put the pairs as a parcelable list under WIDGET_IDS_KEY and open
         * CommonActivity with TAG; launchWithPair sends a one-element list.
         */
        fun launch(context: Activity, widgets: ArrayList<WidgetPair>) {
            val bundle = Bundle()
            bundle.putParcelableArrayList(WIDGET_IDS_KEY, widgets)
            CommonActivity.LAUNCHER.start(context, TAG, bundle)
        }

        fun launchWithPair(context: Activity, pair: WidgetPair) {
            val bundle = Bundle()
            bundle.putParcelableArrayList(
                WIDGET_IDS_KEY, arrayListOf(pair)
            )
            CommonActivity.LAUNCHER.start(context, TAG, bundle)
        }
    }
}
