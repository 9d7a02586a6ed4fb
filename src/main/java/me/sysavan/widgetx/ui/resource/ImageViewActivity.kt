/*
 * Shows one image through ImageViewFragment in a portrait-locked container. Both launch helpers
 * start it for result with request code 11, passing either a WidgetImage or a file path. onCreate
 * prefers the WidgetImage extra. Otherwise it builds one from the path, using the path for both
 * path and originPath.
 */
package me.sysavan.widgetx.ui.resource

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.core.app.ActivityCompat
import app.entity.WidgetImage
import app.util.OrientationHelper
import me.sysavan.base.BaseActivity
import me.sysavan.widgetx.R

class ImageViewActivity : BaseActivity() {

    companion object {
        /**
         * The bundle is passed through as the activity options, for example for a transition.
         */
        fun launchWithPath(path: String, context: Activity, bundle: Bundle?) {
            ActivityCompat.startActivityForResult(context, Intent(context, ImageViewActivity::class.java).apply {
                putExtra("extra_image_path", path)
            }, 11, bundle)
        }

        fun launchWithImage(image: WidgetImage, context: Activity, bundle: Bundle?) {
            ActivityCompat.startActivityForResult(context, Intent(context, ImageViewActivity::class.java).apply {
                putExtra("extra_image", image)
            }, 11, bundle)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        OrientationHelper.instance.lockPortrait(this)
        // This is called before the layout is set, so the entry transition waits until it is
        // started again.
        supportPostponeEnterTransition()
        setContentView(R.layout.activity_contrainer)
        // The image extra, else the file at the path extra; with neither, onCreate leaves here
        // before any fragment is shown.
        val image: WidgetImage = requireOrFinish(intent.getParcelableExtra("extra_image")
            ?: intent.getStringExtra("extra_image_path")?.let { WidgetImage(path = it, originPath = it) }) ?: return
        showFragment(ImageViewFragment::class.java, image)
    }

}
