/*
 * Hosts the resource tab's five pages in a ViewPager with tabs and routes toolbar menu actions to
 * the page they belong to. The order of pages is the index used by the adapter, by the tab titles
 * and by addResource, so all three must change together. The picture page reports back through
 * ParentCallback: setEditMode swaps the toolbar menu, and notifyDataChanged leaves edit mode and
 * refreshes the page. Adding a resource starts a picker or editor chosen by the current page. The
 * results come back to onImageUriPicked, to importWpg's callback or to handleActionResult; each
 * stores its result on a background task and then reloads the page it affects.
 */
package me.sysavan.widgetx.ui.resource

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import app.entity.WidgetAction
import app.io.md5
import app.util.CacheUtils
import app.widget3.ActionDao
import async.SimpleAsync
import com.google.android.material.tabs.TabLayoutMediator
import me.sysavan.base.BaseFragment
import me.sysavan.base.adapter.FragmentAdapter2
import me.sysavan.widgetx.MainActivity
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.FragmentResourceBinding
import me.sysavan.widgetx.ui.common.CommonActivity
import me.sysavan.widgetx.ui.common.ImportWpgActivity
import me.sysavan.widgetx.ui.common.fragments.actionselector.ActionEditFragment
import me.sysavan.widgetx.ui.common.fragments.actionselector.ActionExplorerFragment

/**
 * The resource tab: pages for pictures, typefaces, text sources, widget packages and events, an
 * "add" entry for the page shown, and entries to the web, cloud and KWGT resource screens.
 */
class ResourceFragment : BaseFragment<MainActivity, FragmentResourceBinding>(),
    ImageListFragment.ParentCallback, Toolbar.OnMenuItemClickListener {

    companion object {
        @JvmStatic
        fun create(): ResourceFragment = ResourceFragment()
    }

    /**
     * These instances stay in pages for the whole life of the fragment. addResource compares the
     * current page against imageListFragment by identity, and the result paths call into these two
     * fields.
     */
    private val imageListFragment = ImageListFragment.newInstance()
    val actionExplorerFragment = ActionExplorerFragment.newInstance()
    /**
     * Page i gets titles[i] as its tab text in setupViews, so this order must match that array.
     */
    private val pages = arrayListOf<Fragment>(
        imageListFragment,
        TypefaceListFragment.newInstance(),
        TextOriginListFragment.create { TextOriginActivity.launch(it, hostActivity, null) },
        WpgListFragment.create(),
        actionExplorerFragment
    )

    override fun getLayoutId(): Int = R.layout.fragment_resource

    override fun setupViews(savedInstanceState: Bundle?) {
        binding.toolbar.setTitle(R.string.menu_resource)
        binding.toolbar.setOnMenuItemClickListener(this)
        // Starts outside edit mode, so the toolbar gets the normal menu.
        setEditMode(false)
        binding.viewPager.adapter = FragmentAdapter2(childFragmentManager, lifecycle, pages)
        val titles = arrayOf(R.string.picture, R.string.typeface, R.string.text_origin, R.string.wpg, R.string.action)
        // The position comes from the view pager and indexes titles, so titles needs at least as
        // many entries as pages; here both have five.
        TabLayoutMediator(binding.tabLayout, binding.viewPager) { tab, position ->
            tab.setText(titles[position])
        }.attach()
    }

    /**
     * In edit mode the picture page has a selection and the menu offers to delete it.
     */
    override fun setEditMode(editable: Boolean) {
        // Clearing first keeps the two menus from piling up on each switch.
        binding.toolbar.menu.clear()
        binding.toolbar.inflateMenu(if (editable) R.menu.menu_resource_edit else R.menu.menu_resource)
    }

    override fun notifyDataChanged() {
        setEditMode(false)
        // Only the picture page is refreshed, since it is the only page with an edit mode.
        imageListFragment.refresh()
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_add_resource -> addResource()
            // Deletes the picture page's selection; this item exists only in the edit menu.
            R.id.menu_delete_images -> imageListFragment.clearImage()
            R.id.menu_cancel_edit -> notifyDataChanged()
            R.id.menu_web_resource -> CommonActivity.LAUNCHER.startFromFragment(this, "WebResourceFragment")
            R.id.menu_cloud_resource -> CommonActivity.LAUNCHER.startFromFragment(this, "CloudResourceFragment")
            R.id.menu_import_kwgt -> CommonActivity.LAUNCHER.startFromFragment(this, "ImportKwgtResourceFragment")
        }
        // Every click is reported as handled, including ids that are not listed.
        return true
    }

    /**
     * Adds a resource of the page shown.
     */
    fun addResource() {
        // The first branch matches the exact picture instance, and the next three match by type.
        // else catches the event page and any other page that has no branch of its own.
        when (pages[binding.viewPager.currentItem]) {
            imageListFragment -> startForResult(
                Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 18, PickResultHandler(this)
            )
            is TypefaceListFragment -> CommonActivity.LAUNCHER.startFromFragment(this, "FontPreviewListFragment")
            is TextOriginListFragment -> TextOriginActivity.launch(null, hostActivity, null)
            is WpgListFragment -> importWpg()
            else -> ActionEditFragment.newInstanceForType(2, ResultHandler(this))
                .attachToManager(hostActivity.supportFragmentManager)
        }
    }

    /**
     * Picks a file and hands it to ImportWpgActivity, which copies it among the widget packages.
     */
    fun importWpg() {
        startForResult(Intent(Intent.ACTION_GET_CONTENT).setType("*/*"), 19) { ok, data ->
            val uri = data?.data
            // Nothing happens when the picker was cancelled or returned no uri.
            if (ok && uri != null) {
                startActivity(Intent(hostActivity, ImportWpgActivity::class.java).setData(uri))
            }
        }
    }

    /**
     * Copies the picked picture into the origin folder under its md5, the name the picture list
     * matches origin files by.
     */
    fun onImageUriPicked(uri: Uri) {
        SimpleAsync(hostActivity) {
            // The hash of the content becomes the cache name, so picking the same picture twice
            // maps to the same file.
            val md5 = hostActivity.contentResolver.openInputStream(uri).md5()
            CacheUtils.copyUriToCache(hostActivity, md5, uri)
        }.postResultSafely {
            // The picture list is read again from the folder after the copy, so the new picture
            // appears.
            imageListFragment.loadImages()
        }.setErrorHandler(ErrorHandler(this))
    }

    /**
     * Saves the event made by ActionEditFragment; null means the editor was closed.
     */
    fun handleActionResult(action: WidgetAction?) {
        action ?: return
        SimpleAsync(hostActivity) {
            // Saved off the main thread; the event page is reloaded afterwards so the new event
            // shows.
            ActionDao().saveAction(action)
        }.postResultSafely {
            actionExplorerFragment.reloadActions()
        }.setErrorHandler(ErrorHandler(this))
    }
}
