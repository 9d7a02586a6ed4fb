/*
 * Hosts TextOriginFragment in a portrait-locked container, started for result with request code
 * 12. An origin given to launch travels as the "text_origin" extra and is handed to the fragment.
 * Without one, the fragment is shown with no argument.
 */
package me.sysavan.widgetx.ui.resource

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.core.app.ActivityCompat
import app.entity.TextOrigin
import app.util.OrientationHelper
import me.sysavan.base.BaseActivity
import me.sysavan.widgetx.R

class TextOriginActivity : BaseActivity() {

    companion object {

        fun launch(textOrigin: TextOrigin?, context: Activity, bundle: Bundle?) {
            ActivityCompat.startActivityForResult(context, Intent(context, TextOriginActivity::class.java).apply {
                // A null origin puts no extra, which sends onCreate to its else branch.
                if (textOrigin != null) {
                    putExtra("text_origin", textOrigin)
                }
            }, 12, bundle)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        OrientationHelper.instance.lockPortrait(this)
        setContentView(R.layout.activity_contrainer)
        if (intent?.extras?.containsKey("text_origin") == true) {
            // If the key is present but the parcelable is null, onCreate returns and no fragment
            // is shown.
            val textOrigin: TextOrigin = intent.getParcelableExtra("text_origin") ?: return
            showFragment(TextOriginFragment::class.java, textOrigin)
        } else {
            showFragment(TextOriginFragment::class.java)
        }
    }
}
