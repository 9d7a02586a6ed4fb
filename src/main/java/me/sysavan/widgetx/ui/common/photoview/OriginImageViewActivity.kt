/*
 * Shows a single image file full screen, locked to portrait, by hosting OriginImageViewFragment.
 * start turns the path into a URI and puts it in the intent together with the delete flag.
 * onCreate and onNewIntent both pass the intent to handleIntent, which reads the path back and
 * shows the fragment.
 */
package me.sysavan.widgetx.ui.common.photoview

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import androidx.core.net.toUri
import me.sysavan.base.BaseActivity
import me.sysavan.widgetx.R
import me.sysavan.widgetx.ui.common.photoview.fragments.OriginImageViewFragment
import app.util.OrientationHelper
import app.util.ensureFileScheme

class OriginImageViewActivity : BaseActivity() {

    companion object {
        const val EXTRA_CAN_DELETE = OriginImageViewFragment.EXTRA_CAN_DELETE

        fun start(context: Context, path: String, canDelete: Boolean = false) {
            val starter = Intent(context, OriginImageViewActivity::class.java)
            // handleIntent reads back only the URI's path component, so the scheme added here does
            // not reach the fragment.
            starter.data = path.ensureFileScheme().toUri()
            starter.putExtra(EXTRA_CAN_DELETE, canDelete)
            context.startActivity(starter)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        OrientationHelper.lockPortrait(this)
        setContentView(R.layout.activity_contrainer)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        handleIntent(intent)
    }

    /**
     * When this activity receives a new intent, handleIntent runs again, so the newly given image
     * is shown.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    fun handleIntent(intent: Intent) {
        // When this yields null, no fragment is shown.
        val path = intent.data?.path.requireOrFinish()
        if (path != null) {
            // EXTRA_CAN_DELETE is the fragment's own key, so the flag stored by start is read here
            // under the same name.
            showFragment(
                OriginImageViewFragment::class.java,
                path,
                intent.getBooleanExtra(EXTRA_CAN_DELETE, false)
            )
        }
    }
}
