/*
 * Opens a full-screen picker for a calling fragment and returns the picker's choice through the
 * activity-result mechanism. launch packs the caller's args, the request code, the title and the
 * multi-select flag into one intent. onCreate puts the title on the toolbar and uses the request
 * code to choose which picker fragment to show; it finishes at once for any code it does not know.
 * The picker then reads isMultiSelect, may call setOnConfirmClickListener to reveal the confirm
 * button, and updates selectedCount as its selection changes. btnConfirm is only bound in
 * onCreate, so both calls must come after it.
 */
package me.sysavan.widgetx.ui.common

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import me.sysavan.base.BaseActivity
import me.sysavan.widgetx.R
import me.sysavan.widgetx.ui.common.fragments.ImageSelectorFragment
import me.sysavan.widgetx.ui.common.fragments.actionselector.SelectActionFragment
import me.sysavan.widgetx.ui.popups.PopupListFragment
import me.sysavan.widgetx.ui.resource.TextOriginListFragment
import me.sysavan.widgetx.ui.resource.TypefaceListFragment

/**
 * Hosts one picker under a toolbar titled by the caller. The request code names the picker, and
 * the picker sets the result and finishes.
 */
class SelectorActivity : BaseActivity() {

    companion object {
        private const val EXTRA_REQUEST_CODE = "selector_request_code"
        private const val EXTRA_TITLE = "selector_title"
        private const val EXTRA_MULTI_SELECT = "selector_multi_select"

        /**
         * The result comes back to the fragment's onActivityResult under requestCode. The args
         * are read by the picker from the intent extras.
         */
        fun launch(fragment: Fragment, requestCode: Int, title: String, args: Bundle, isMultiSelect: Boolean = false) {
            // The caller's args go in first, so if an args key clashes with one of the selector
            // keys, the selector value put afterwards wins.
            val intent = Intent(fragment.requireContext(), SelectorActivity::class.java)
                .putExtras(args)
                .putExtra(EXTRA_REQUEST_CODE, requestCode)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_MULTI_SELECT, isMultiSelect)
            fragment.startActivityForResult(intent, requestCode)
        }

        /**
         * Sends an empty args bundle and leaves multi-select off.
         */
        fun start(fragment: Fragment, requestCode: Int, title: String) = launch(fragment, requestCode, title, Bundle())
    }

    /**
     * Read from the intent on every access, and false when the caller did not pass the flag.
     */
    val isMultiSelect: Boolean get() = intent.getBooleanExtra(EXTRA_MULTI_SELECT, false)

    private lateinit var btnConfirm: Button

    /**
     * Shown on the confirm button; -1 shows no count.
     */
    var selectedCount: Int = -1
        set(value) {
            field = value
            // For example, 3 shows the confirm string followed by " (3)", and any negative value
            // restores the bare label. btnConfirm is lateinit, so setting this before onCreate
            // fails.
            btnConfirm.text = if (value < 0) getString(R.string.confirm) else "${getString(R.string.confirm)} ($value)"
        }

    /**
     * The confirm button appears once a picker listens to it.
     */
    fun setOnConfirmClickListener(listener: () -> Unit) {
        btnConfirm.visibility = View.VISIBLE
        // Each call replaces the previous click listener.
        btnConfirm.setOnClickListener { listener() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_selector)
        // The !! makes a layout that lacks these views fail here at once rather than later.
        btnConfirm = findViewById<Button>(R.id.btn_confirm)!!
        val toolbar = findViewById<Toolbar>(R.id.toolbar)!!
        toolbar.title = intent.getStringExtra(EXTRA_TITLE)
        // Navigation finishes without setting a result, so the caller receives the platform
        // default, RESULT_CANCELED.
        toolbar.setNavigationOnClickListener { finish() }
        // A restored activity keeps its picker.
        if (savedInstanceState != null) return
        // A missing request code reads as -1 and falls to else, like any unlisted code, so the
        // activity closes with no picker shown.
        when (intent.getIntExtra(EXTRA_REQUEST_CODE, -1)) {
            2 -> showFragment(SelectActionFragment::class.java)
            7 -> showFragment(TextOriginListFragment::class.java)
            10 -> showFragment(ImageSelectorFragment::class.java)
            13 -> showFragment(TypefaceListFragment::class.java)
            22 -> showFragment(PopupListFragment::class.java)
            else -> finish()
        }
    }
}
