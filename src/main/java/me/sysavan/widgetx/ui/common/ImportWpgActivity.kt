/*
 * Handles an incoming intent whose data Uri points to a widget package file, asking the user
 * before importing it. onCreate shows a CommonDialogFragment naming the file; its confirm action
 * passes the activity's intent to importFile, and its dismiss listener finishes the activity.
 * importFile checks the name, copies the Uri content into the widget packages directory, posts
 * ImportSuccessEvent, shows a toast and opens the preview for the copied path.
 */
package me.sysavan.widgetx.ui.common

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import app.event.EventBusHelper
import app.event.ImportSuccessEvent
import me.sysavan.base.BaseActivity
import me.sysavan.base.common.CommonDialogFragment
import me.sysavan.widgetx.R
import me.sysavan.widgetx.ui.resource.wpg.WpgPreviewFragment
import app.util.FileStore
import app.util.OrientationHelper
import app.util.showToast
import app.util.showToastText
import java.io.File

class ImportWpgActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        OrientationHelper.unlockOrientation(this)
        setContentView(R.layout.activity_import_wpg)

        val dialogFragment = CommonDialogFragment()
        // Name of the shared file, or a timestamped fallback
        val fileName = intent?.data?.pathSegments?.lastOrNull()?.split(File.separator)?.lastOrNull()
            ?: "${System.currentTimeMillis()}.wpg"
        dialogFragment.message = getString(R.string.import_wpg_message, fileName)
        dialogFragment.positiveText = getString(R.string.confirm)
        dialogFragment.positiveListener = DialogInterface.OnClickListener { dialog, _ ->
            intent?.also(::importFile)
            dialog.dismiss()
        }
        dialogFragment.negativeText = getString(R.string.cancel)
        dialogFragment.dismissListener = {
            finish()
        }
        dialogFragment.show(supportFragmentManager, null)
    }

    private fun importFile(intent: Intent) {
        val data = intent.data ?: return
        val fileName = data.lastPathSegment
        // This is a substring test on lastPathSegment, so any name containing "wpg" passes.
        if (fileName == null || (!fileName.contains("wpg") && !fileName.contains("wpgs"))) {
            showToastText(getString(R.string.unsupported_file_type))
            return
        }
        // The name is derived the same way as in the dialog, but a fallback timestamp is computed
        // again here.
        val file = File(
            FileStore.getWidgetPackagesDir(this),
            data.pathSegments.lastOrNull()?.split(File.separator)?.lastOrNull()
                ?: "${System.currentTimeMillis()}.wpg",
        )
        // The event, the toast and the preview come after this copy call and use the same
        // file.path.
        FileStore.copyUriToFile(this, file.path, data)
        EventBusHelper.post(ImportSuccessEvent())
        showToast(R.string.import_wpg_success)
        WpgPreviewFragment.openInActivity(this, file.path)
    }
}
