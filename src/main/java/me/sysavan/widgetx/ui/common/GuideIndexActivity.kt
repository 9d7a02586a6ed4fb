/*
 * Shows a guide screen whose buttons open an article guide, open a video guide, copy a fixed text
 * to the clipboard, or leave the guide. The screen closes itself and stores "show_guide_index" as
 * false in two cases: when the user leaves through the last path, or on any resume where a widget
 * data source already has records or the flag is already false. Because that flag persists, later
 * launches finish at once. The back key is ignored, so these are the only ways out.
 */
package me.sysavan.widgetx.ui.common

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.databinding.DataBindingUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.sysavan.base.BaseActivity
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.ActivityGuideIndexBinding
import me.sysavan.widgetx.ui.common.fragments.GuideArticleFragment
import me.sysavan.widgetx.ui.common.fragments.GuideVideoFragment
import app.prefs.getBoolean
import app.prefs.putBoolean2 as putBoolean
import app.widget3.WidgetRecordRepository
import app.widget3.WidgetRepository
import app.widget3.WidgetRepository2
import app.widget3.WidgetRepository3
import app.widget3.WidgetStore
import app.widget3.WidgetWithActionsStore
import app.util.OrientationHelper
import app.util.showToastText

class GuideIndexActivity : BaseActivity(), View.OnClickListener {

    companion object {

        /**
         * Plain launch with no extras and no result expected.
         */
        fun start(activity: Activity) {
            val intent = Intent(activity, GuideIndexActivity::class.java)
            activity.startActivity(intent)
        }
    }

    override fun onClick(v: View?) {
        // A null view or any id not listed here, including btn_start, falls into the else branch,
        // which clears the flag and finishes.
        when (v?.id) {
            R.id.btn_first -> {
                GuideArticleFragment.launch(this)
            }
            R.id.btn_second -> {
                GuideVideoFragment.startInActivity(this)
            }
            R.id.btn_wechat -> {
                // The copy branch leaves the activity open; only the toast confirms the copy.
                val clipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboardManager.setPrimaryClip(ClipData.newPlainText("widgetx", "示例订阅号"))
                showToastText(this, getString(R.string.copy_subscription_message))
            }
            else -> {
                // 进入主页面之后，就不再显示了
                putBoolean("show_guide_index", false)
                finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Locks portrait before the layout is inflated.
        OrientationHelper.lockPortrait(this)
        val b: ActivityGuideIndexBinding = DataBindingUtil.setContentView(this, R.layout.activity_guide_index)
        b.btnFirst.setOnClickListener(this)
        b.btnSecond.setOnClickListener(this)
        b.btnWechat.setOnClickListener(this)
        // All four buttons share onClick; btn_start has no case of its own and so reaches the else
        // branch.
        b.btnStart.setOnClickListener(this)
    }

    override fun onBackPressed() {
        // 禁用 back 键
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume: the store reads happen on IO, then control returns to Main so
        // finish() is called on the UI thread.
        GlobalScope.launch(Dispatchers.Main) {
            val isNotEmpty = withContext(Dispatchers.IO) { hasGuideSections() }
            // For example, on a first launch with all stores empty and the flag unset (default
            // true), the screen stays; one stored record, or an earlier false, closes it.
            if (isNotEmpty || !getBoolean("show_guide_index", true)) {
                // Also written when only records were found, so later checks pass on the flag
                // alone.
                putBoolean("show_guide_index", false)
                finish()
            }
        }
    }

    // 检查各数据源中是否已有记录
    private fun hasGuideSections(): Boolean {
        // Each of the six sources is loaded in full, even if an earlier one already has entries.
        val data = listOf(
            WidgetStore().getImageWidgets(),
            WidgetRecordRepository().listRecords(),
            WidgetRepository().loadWidgets(),
            WidgetWithActionsStore().getMultiBlockWidgets(),
            WidgetRepository2().listWidgets(),
            WidgetRepository3().listWidgets(),
        )
        // True if any single list has an element; six empty lists give false.
        return data.flatten().isNotEmpty()
    }
}
