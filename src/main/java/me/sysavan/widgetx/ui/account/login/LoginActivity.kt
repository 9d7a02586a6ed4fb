/*
 * Hosts the login flow in a portrait-locked activity that shows LoginContainerFragment. Callers
 * launch it through start, which uses request code 4, so their result handling must match that
 * code. Login pages finish it with RESULT_OK on success. Its enter transition stays postponed
 * until something resumes it.
 */
package me.sysavan.widgetx.ui.account.login

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import me.sysavan.base.BaseActivity
import me.sysavan.widgetx.R
import app.util.OrientationHelper

class LoginActivity : BaseActivity() {

    companion object Launcher {

        fun start(fragment: Fragment) {
            fragment.startActivityForResult(Intent(fragment.context, LoginActivity::class.java), 4)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        OrientationHelper.lockPortrait(this)
        supportPostponeEnterTransition()
        setContentView(R.layout.activity_contrainer)
        showFragment(LoginContainerFragment::class.java)
    }
}
