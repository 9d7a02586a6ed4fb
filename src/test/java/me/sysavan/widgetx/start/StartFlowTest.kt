/*
 * Robolectric tests of the first-start flow. The launcher intent opens MainActivity, which sends a
 * fresh install to WelcomeActivity and then shows a policy sheet. That sheet must be answered
 * before start-up work runs and the bottom tabs are used. freshInstall gives each test an empty
 * preference cache, a reset stub server and a test WorkManager, and closeWork closes that
 * WorkManager's database afterwards. Robolectric only records the activities the app starts, so
 * each test takes the next started intent and builds that activity itself.
 */
package me.sysavan.widgetx.start

import android.app.Application
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.test.core.app.ApplicationProvider
import androidx.viewpager2.widget.ViewPager2
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import app.net.ApiManager
import app.prefs.Preferences
import app.prefs.putBoolean2
import com.google.android.material.bottomnavigation.BottomNavigationView
import me.sysavan.widgetx.MainActivity
import me.sysavan.widgetx.R
import me.sysavan.widgetx.service.worker.SyncTextOriginWorker
import me.sysavan.widgetx.ui.MainFragment
import me.sysavan.widgetx.ui.account.AccountFragment
import me.sysavan.widgetx.ui.common.CommonActivity
import me.sysavan.widgetx.ui.common.GuideIndexActivity
import me.sysavan.widgetx.ui.common.fragments.PolicyDialogFragment
import me.sysavan.widgetx.ui.common.fragments.PolicyWebFragment
import me.sysavan.widgetx.ui.popups.PopupsFragment
import me.sysavan.widgetx.ui.resource.ResourceFragment
import me.sysavan.widgetx.ui.welcome.WelcomeActivity
import me.sysavan.widgetx.ui.widgets.WidgetFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** From the launcher through the welcome pages and the policy sheet to the main tabs. */
@RunWith(RobolectricTestRunner::class)
class StartFlowTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun freshInstall() {
        // Reset so that fonts or failures added by other test classes do not reach this flow.
        stubs.server.StubServer.shared().reset()
        // values read so far stay in a process-wide cache: each test is a new process
        Preferences.cache.clear()
        // on a device androidx.startup starts WorkManager from the manifest's provider
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
    }

    /**
     * Closes the test WorkManager's database after each test, since freshInstall opens a new one
     * before the next test.
     */
    @After
    fun closeWork() = WorkManagerTestInitHelper.closeWorkDatabase()

    /**
     * Advances the main looper's clock by 500 ms rather than only running what is already due, so
     * posts delayed by up to that long also run.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    /**
     * Starts from the package's launch intent, which also checks that the manifest's launcher
     * entry is MainActivity.
     */
    private fun startMain(): ActivityController<MainActivity> {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        return Robolectric.buildActivity(MainActivity::class.java, launch).setup().also { idle() }
    }

    /**
     * Null while no sheet is attached, and also null if more than one is.
     */
    private fun policySheet(main: MainActivity): PolicyDialogFragment? =
        main.supportFragmentManager.fragments.filterIsInstance<PolicyDialogFragment>().singleOrNull()

    /**
     * The buttons are looked up in the sheet's dialog window.
     */
    private fun sheetButton(sheet: PolicyDialogFragment, id: Int) = sheet.requireDialog().findViewById<Button>(id)

    @Test
    fun freshInstallGoesFromWelcomeThroughPolicyToTheTabs() {
        val first = startMain()
        // On a fresh install, MainActivity finishes at once and starts the welcome pages.
        assertTrue(first.get().isFinishing)
        val welcomeIntent = shadowOf(app).nextStartedActivity
        assertEquals(WelcomeActivity::class.java.name, welcomeIntent.component!!.className)

        // the third page carries the button that leaves the welcome pages
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java, welcomeIntent).setup()
        val pager = welcome.get().findViewById<ViewPager2>(R.id.view_pager)
        // There are three pages; jumping to the last one without animation and then idling creates
        // its fragment.
        assertEquals(3, pager.adapter!!.itemCount)
        pager.setCurrentItem(2, false)
        idle()
        val pages = welcome.get().supportFragmentManager.fragments
        // FragmentStateAdapter tags its fragments "f" plus the item id, so f0 is the first page,
        // where the leave button is hidden.
        assertEquals(View.GONE, pages.first { it.tag == "f0" }.requireView().findViewById<View>(R.id.btn_welcome).visibility)
        pages.first { it.tag == "f2" }.requireView().findViewById<Button>(R.id.btn_welcome).performClick()
        // The button closes the welcome pages and starts MainActivity.
        assertTrue(welcome.get().isFinishing)
        val mainIntent = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, mainIntent.component!!.className)

        val main = Robolectric.buildActivity(MainActivity::class.java, mainIntent).setup()
        idle()
        // nothing of the start-up work runs before the user agrees
        assertNull(shadowOf(app).nextStartedActivity)
        val sheet = policySheet(main.get())!!
        // The sheet cannot be dismissed without an answer.
        assertFalse(sheet.isCancelable)
        sheetButton(sheet, R.id.btn_agree_policy).performClick()
        idle()
        // Agreeing removes the sheet and keeps MainActivity open.
        assertNull(policySheet(main.get()))
        assertFalse(main.get().isFinishing)

        // MainActivity.runStartupTasks: the guide opens and the text sources are queued for syncing
        assertEquals(GuideIndexActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // The work is looked up by the worker's class name, a tag WorkManager adds to every
        // request.
        val queued = WorkManager.getInstance(app).getWorkInfosByTag(SyncTextOriginWorker::class.java.name).get()
        assertEquals(1, queued.size)

        val mainFragment = main.get().supportFragmentManager.fragments.filterIsInstance<MainFragment>().single()
        val nav = mainFragment.requireView().findViewById<BottomNavigationView>(R.id.bottom_navigation)
        // Exactly one child fragment of MainFragment is visible at a time; single fails otherwise.
        fun visibleTab(): Fragment = mainFragment.childFragmentManager.fragments.single { it.isVisible }
        assertTrue(visibleTab() is WidgetFragment)
        // the popups tab shows only once popups are enabled; it is read again on each resume
        assertFalse(nav.menu.findItem(R.id.menu_item_popup).isVisible)
        putBoolean2("popup_enable", true)
        // A pause and resume makes MainActivity read the popup flag again.
        main.pause().resume()
        assertTrue(nav.menu.findItem(R.id.menu_item_popup).isVisible)
        // Each menu item shows its own fragment; the widgets tab comes last, which returns to
        // where the test began.
        for ((item, tab) in listOf(
            R.id.menu_item_popup to PopupsFragment::class.java,
            R.id.menu_item_resource to ResourceFragment::class.java,
            R.id.menu_item_account to AccountFragment::class.java,
            R.id.menu_item_widgets to WidgetFragment::class.java,
        )) {
            nav.selectedItemId = item
            idle()
            assertTrue("$item opens ${tab.simpleName}", tab.isInstance(visibleTab()))
        }

        // the next start goes straight to the tabs: no welcome pages and no policy sheet
        main.pause().stop().destroy()
        // After the answers given earlier in this test, MainActivity stays open and no sheet is
        // shown.
        val again = startMain()
        assertFalse(again.get().isFinishing)
        assertNull(policySheet(again.get()))
    }

    @Test
    fun disagreeingFinishesTheAppAndAsksAgainNextTime() {
        // Marks the welcome pages as seen, so MainActivity shows the policy sheet at once.
        putBoolean2("welcome_activity", false)
        val main = startMain()
        val sheet = policySheet(main.get())!!
        sheetButton(sheet, R.id.btn_disagree_policy).performClick()
        idle()
        // Disagreeing closes MainActivity without opening the guide or queueing the sync work.
        assertTrue(main.get().isFinishing)
        assertNull(shadowOf(app).nextStartedActivity)
        assertTrue(WorkManager.getInstance(app).getWorkInfosByTag(SyncTextOriginWorker::class.java.name).get().isEmpty())
        main.pause().stop().destroy()

        // The next start shows the sheet again.
        assertTrue(policySheet(startMain().get()) != null)
    }

    @Test
    fun policyLinksOpenTheServersPagesInTheApp() {
        putBoolean2("welcome_activity", false)
        val main = startMain()
        // The sheet's message holds both links as clickable spans.
        val message = policySheet(main.get())!!.requireDialog().findViewById<TextView>(R.id.tv_message)
        val text = message.text as Spanned
        // The spans are sorted by where each one starts, so their order follows the text.
        val links = text.getSpans(0, text.length, ClickableSpan::class.java).sortedBy { text.getSpanStart(it) }
        assertEquals(listOf("Privacy Policy", "User Agreement"),
            links.map { text.subSequence(text.getSpanStart(it), text.getSpanEnd(it)).toString() })

        // Pairs each link with the URL it should load: the privacy policy first, then the user
        // agreement.
        for ((link, url) in links.zip(listOf(ApiManager.getPolicyUrl(), ApiManager.getAgreementUrl()))) {
            link.onClick(message)
            val intent = shadowOf(app).nextStartedActivity
            assertEquals(CommonActivity::class.java.name, intent.component!!.className)
            val page = Robolectric.buildActivity(CommonActivity::class.java, intent).setup()
            idle()
            // The page is CommonActivity's single fragment, a PolicyWebFragment whose WebView
            // records the last URL it was asked to load.
            val web = page.get().supportFragmentManager.fragments.single() as PolicyWebFragment
            assertEquals(url, shadowOf(web.webView as WebView).lastLoadedUrl)
            // Both URLs start with the server URL given by the widgetx.server.url system property.
            assertTrue(url.startsWith(System.getProperty("widgetx.server.url")!!))
            // Each page is torn down before the next link is tried.
            page.pause().stop().destroy()
        }
        // reading the pages leaves the sheet waiting for an answer
        assertTrue(policySheet(main.get())!!.isAdded)
    }
}
