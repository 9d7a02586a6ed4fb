package me.sysavan.widgetx.ui.popups

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import app.util.OrientationHelper
import me.sysavan.base.BaseActivity
import me.sysavan.widgetx.R

class PopupEditActivity : BaseActivity() {

    companion object {

        const val POPUP_ID = "popup_id"

        @JvmStatic
        fun launch(context: Context, id: Long = -1, newTask: Boolean = true) {
            context.startActivity(Intent(context, PopupEditActivity::class.java)
                    .putExtra(POPUP_ID, id)
                    .apply {
                        if (newTask) {
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                    })
        }

        @JvmStatic
        fun launchForResult(fragment: Fragment, id: Long = -1) {
            // The result comes back with request code 23.
            fragment.startActivityForResult(
                    Intent(fragment.context, PopupEditActivity::class.java)
                            .putExtra(POPUP_ID, id),
                    23)
        }
    }

    /**
     * As the root of its task (opened with NEW_TASK) finishing also removes the task, so it does
     * not stay behind; opened from the popup list it leaves the caller's task alone.
     */
    override fun finish() {
        if (isTaskRoot) super.finishAndRemoveTask() else super.finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        OrientationHelper.lockPortrait(this)
        setContentView(R.layout.activity_contrainer)
        showFragment(PopupEditFragment::class.java, intent.getLongExtra(POPUP_ID, -1L))
    }
}
