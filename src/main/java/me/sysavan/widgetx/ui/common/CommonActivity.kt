/*
 * Hosts one fragment picked by a string tag passed in the launching intent. The three companion
 * launchers put the tag under TAG_NAME and an optional Bundle under PARAMS. They then start this
 * activity from an activity, from a fragment, or from a fragment that expects a result. onCreate
 * reads the tag back, looks up its class in FRAGMENTS and hands that class to the inherited
 * showFragment, adding the Bundle when one was sent. View lookups go through viewCache, which
 * clearViews empties.
 */
package me.sysavan.widgetx.ui.common

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.annotation.IdRes
import androidx.databinding.ViewDataBinding
import androidx.fragment.app.Fragment
import me.sysavan.base.BaseActivity
import me.sysavan.base.BaseFragment
import me.sysavan.widgetx.R
import me.sysavan.widgetx.ui.account.premium.PremiumFragment
import me.sysavan.widgetx.ui.account.premium.PremiumOrLoginFragment
import me.sysavan.widgetx.ui.account.userinfo.UserInfoFragment
import me.sysavan.widgetx.ui.cloud.CloudResourceFragment
import me.sysavan.widgetx.ui.cloud.DownloadPictureFragment
import me.sysavan.widgetx.ui.cloud.EditPublisherFragment
import me.sysavan.widgetx.ui.cloud.UploadResourceFragment
import me.sysavan.widgetx.ui.cloud.UploadWpgFragment
import me.sysavan.widgetx.ui.common.fragments.AdjustWidgetModeFragment
import me.sysavan.widgetx.ui.common.fragments.ExportPreviewFragment
import me.sysavan.widgetx.ui.common.fragments.GuideArticleFragment
import me.sysavan.widgetx.ui.common.fragments.GuideVideoFragment
import me.sysavan.widgetx.ui.common.fragments.PolicyWebFragment
import me.sysavan.widgetx.ui.common.fragments.QuicklyNotInstalledFragment
import me.sysavan.widgetx.ui.drawer.AboutFragment
import me.sysavan.widgetx.ui.drawer.FeedbackFragment
import me.sysavan.widgetx.ui.drawer.MusicImageFragment
import me.sysavan.widgetx.ui.drawer.SettingsParentFragment
import me.sysavan.widgetx.ui.resource.ImportKwgtResourceFragment
import me.sysavan.widgetx.ui.resource.WebResourceFragment
import me.sysavan.widgetx.ui.resource.font.FontPreviewListFragment
import me.sysavan.widgetx.ui.resource.wpg.WpgPreviewFragment
import me.sysavan.widgetx.ui.widgets.TrashFragment
import app.util.OrientationHelper

/**
 * 通用的Activity，根据tag展示对应的Fragment
 */
open class CommonActivity : BaseActivity() {

    /**
     * Callers reach these launchers as CommonActivity.start(...) or through the LAUNCHER name. The
     * tag must equal one of the FRAGMENTS keys, or no fragment is shown.
     */
    companion object LAUNCHER {

        /**
         * 指定tag的关键字
         */
        const val TAG_NAME = "tag_name"

        /**
         * 额外参数的关键字
         */
        const val PARAMS = "params"

        /**
         * The args Bundle is stored whole as a nested extra and read back with getBundleExtra in
         * onCreate. Leaving it out makes onCreate take the one-argument showFragment path.
         */
        fun start(activity: Activity, tag: String, args: Bundle? = null) {
            val intent = Intent(activity, CommonActivity::class.java)
            intent.putExtra(TAG_NAME, tag)
            if (args != null) {
                intent.putExtra(PARAMS, args)
            }

            activity.startActivity(intent)
        }

        /**
         * Builds the intent from fragment.context, so the fragment must be attached when this is
         * called; the activity is started through the fragment itself.
         */
        fun startFromFragment(
            fragment: Fragment, tag: String, args: Bundle? = null
        ) {
            val intent = Intent(fragment.context, CommonActivity::class.java)
            intent.putExtra(TAG_NAME, tag)
            if (args != null) {
                intent.putExtra(PARAMS, args)
            }

            fragment.startActivity(intent)
        }

        /**
         * Because startActivityForResult is called on the fragment, the outcome comes back to that
         * fragment's onActivityResult with the same code, e.g. 7 passed here is matched against 7
         * there.
         */
        fun startFromFragmentForResult(
            fragment: Fragment, tag: String, requestCode: Int, args: Bundle? = null
        ) {
            val intent = Intent(fragment.context, CommonActivity::class.java)
            intent.putExtra(TAG_NAME, tag)
            if (args != null) {
                intent.putExtra(PARAMS, args)
            }
            fragment.startActivityForResult(intent, requestCode)
        }
    }

    /**
     * Keys are literal strings that equal the simple class names, so renaming a fragment class
     * does not change its tag. A tag must match a key exactly, e.g. "TrashFragment", or the lookup
     * yields null.
     */
    private val FRAGMENTS = mapOf<String, Class<out BaseFragment<out BaseActivity, out ViewDataBinding>>>(
        // 登录用户信息
        "UserInfoFragment" to UserInfoFragment::class.java,
        "PremiumFragment" to PremiumFragment::class.java,
        // 意见反馈
        "FeedbackFragment" to FeedbackFragment::class.java,
        // 关于我们
        "AboutFragment" to AboutFragment::class.java,
        "SettingsParentFragment" to SettingsParentFragment::class.java,
        // 字体预览列表
        "FontPreviewListFragment" to FontPreviewListFragment::class.java,
        "GuideVideoFragment" to GuideVideoFragment::class.java,
        // 成为会员或者登录
        "PremiumOrLoginFragment" to PremiumOrLoginFragment::class.java,
        // 导出预览
        "ExportPreviewFragment" to ExportPreviewFragment::class.java,
        // wpg预览
        "WpgPreviewFragment" to WpgPreviewFragment::class.java,
        // 编辑发布者
        "EditPublisherFragment" to EditPublisherFragment::class.java,
        // 上传资源
        "UploadResourceFragment" to UploadResourceFragment::class.java,
        // 下载图片
        "DownloadPictureFragment" to DownloadPictureFragment::class.java,
        // 上传wpg
        "UploadWpgFragment" to UploadWpgFragment::class.java,
        "QuicklyNotInstalledFragment" to QuicklyNotInstalledFragment::class.java,
        // 调整组件模式
        "AdjustWidgetModeFragment" to AdjustWidgetModeFragment::class.java,
        // 资源网页
        "WebResourceFragment" to WebResourceFragment::class.java,
        // 图文教程
        "GuideArticleFragment" to GuideArticleFragment::class.java,
        // 音乐图片
        "MusicImageFragment" to MusicImageFragment::class.java,
        // 回收站
        "TrashFragment" to TrashFragment::class.java,
        // 云端资源
        "CloudResourceFragment" to CloudResourceFragment::class.java,
        // 导入KWGT资源
        "ImportKwgtResourceFragment" to ImportKwgtResourceFragment::class.java,
        "PolicyWebFragment" to PolicyWebFragment::class.java,
    )

    /**
     * Holds views found by id for findViewCached; entries exist only for ids that resolved to a
     * view.
     */
    private val viewCache = mutableMapOf<Int, View>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        OrientationHelper.lockPortrait(this)
        setContentView(R.layout.activity_contrainer)

        // 目标Fragment的标识
        val keyName = intent.getStringExtra(TAG_NAME)
        // An absent or unknown tag makes FRAGMENTS[keyName] null; when requireOrFinish gives back
        // null, onCreate returns here and no fragment is shown.
        val classForFragment = requireOrFinish(FRAGMENTS[keyName])
            ?: return

        // The null check picks which inherited showFragment overload runs: the class alone when
        // PARAMS is absent, otherwise the class and the Bundle.
        val args = intent.getBundleExtra(PARAMS)
        if (args == null) {
            showFragment(classForFragment)
        } else {
            showFragment(classForFragment, args)
        }
    }

    override fun clearViews() {
        viewCache.clear()
    }

    /**
     * getOrPut stores the first successful findViewById result. When findViewById returns null,
     * the non-local return exits with null before anything is stored, so a later call looks the id
     * up again.
     */
    override fun findViewCached(@IdRes id: Int): View? =
        viewCache.getOrPut(id) { findViewById(id) ?: return null }
}
