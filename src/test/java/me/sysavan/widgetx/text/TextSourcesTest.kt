/*
 * Tests text sources from start to end: a user adds one through the editor screen, the stored rule
 * picks text out of a page, a job loads that text into an element widget, a daily worker syncs
 * sources from the server, and a worker migrates old rules. Each test saves rows through
 * TextOriginDao, starts activities, services or workers the way the system would, and polls until
 * background work settles. Database queries go through offMain because Room will not run them on
 * the main thread. The StubServer is shared, so setUp resets it and then serves one page that
 * every test reads through quoteUrl.
 */
package me.sysavan.widgetx.text

import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import androidx.viewpager2.widget.ViewPager2
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import app.entity.ElementWidgetEntity
import app.entity.TextElement
import app.entity.TextOrigin
import app.prefs.Preferences
import app.prefs.getInt
import app.prefs.putBoolean2
import app.prefs.putLong2
import app.prefs.putString2
import app.util.TextOriginLoader
import app.util.createActionIntent
import app.entity.WidgetAction
import app.widget3.TextOriginDao
import app.widget3.WidgetRepository2
import me.sysavan.widgetx.MainActivity
import me.sysavan.widgetx.R
import me.sysavan.widgetx.data.db.WidgetXDatabase
import me.sysavan.widgetx.net.ServerTesting.findText
import me.sysavan.widgetx.net.ServerTesting.offMain
import me.sysavan.widgetx.net.ServerTesting.tap
import me.sysavan.widgetx.net.ServerTesting.texts
import me.sysavan.widgetx.net.ServerTesting.waitFor
import me.sysavan.widgetx.service.jobs.TextOriginLoaderJobService
import me.sysavan.widgetx.service.worker.MigrateTextOriginWorker
import me.sysavan.widgetx.service.worker.SyncTextOriginWorker
import me.sysavan.widgetx.ui.ActionDispatchActivity
import me.sysavan.widgetx.ui.resource.TextOriginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.server.StubServer
import java.util.concurrent.Executors

/** Text sources: added by the user, synced from the server, migrated, and loaded into widgets. */
@RunWith(RobolectricTestRunner::class)
class TextSourcesTest {
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * A single instance shared by all tests, so any page or failure set by one test must be
     * cleared in setUp.
     */
    private val server = StubServer.shared()

    /**
     * Robolectric keeps main-looper tasks queued until asked, so this runs every posted UI task
     * before the next assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Before
    fun setUp() {
        // Clears the in-memory preference values so none from an earlier test are read back.
        Preferences.cache.clear()
        // Must run before any Dao or repository call in the tests.
        WidgetXDatabase.initialize(context)
        // workers run off the main thread, as Room wants
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
            Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build())
        "welcome_activity".putBoolean2(false)
        // Reset comes before setPage, since a reset afterwards would also drop the page.
        server.reset()
        // a page of the stand-in server, in the shape of a quotes service (an empty field first)
        server.setPage("quote", """{"next":null,"data":{"list":[{"hitokoto":"Stay hungry","from":"Jobs"}]}}""")
    }

    /**
     * Every test saves this address into its source, and failRequestsWithStatus targets the same
     * path.
     */
    private val quoteUrl get() = server.baseUrl() + "api/pub/info/quote"

    @Test
    fun sourceAddedByTheUserLoadsItsTextFromAPage() {
        "policy_dialog".putBoolean2(true)
        "tab_selected".putString2("ResourceFragment")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Jumps without animation to the third page, where the add-source entry is then looked up
        // by its string.
        main.findViewById<ViewPager2>(R.id.view_pager).setCurrentItem(2, false)
        idle()
        tap(findText(main.window.decorView, context.getString(R.string.add_text_origin))!!)
        // Robolectric records the started intent but does not launch the activity, so the editor
        // is built from that same intent.
        val add = shadowOf(main).nextStartedActivityForResult
        val editor = Robolectric.buildActivity(TextOriginActivity::class.java, add.intent).setup().get()
        editor.findViewById<EditText>(R.id.tiet_title).setText("Quotes")
        editor.findViewById<EditText>(R.id.tiet_url).setText(quoteUrl)
        editor.findViewById<EditText>(R.id.tiet_content).setText("hitokoto")
        editor.findViewById<EditText>(R.id.tiet_author).setText("from")
        editor.findViewById<View>(R.id.ib_confirm).performClick()
        // Saving happens in the background, so the test polls until the editor finishes itself.
        waitFor("saved") { editor.isFinishing }
        // Robolectric does not pass results back on its own; this hands the editor's result code
        // to the main activity so it reloads its list.
        shadowOf(main).receiveResult(add.intent, shadowOf(editor).resultCode, null)
        waitFor("listed") { findText(main.window.decorView, "Quotes") != null }

        // its page fetches the page and shows the text the rule picks out
        tap(findText(main.window.decorView, "Quotes")!!)
        // A tap on the listed source starts the same activity again, this time for the saved
        // source.
        val page = Robolectric.buildActivity(TextOriginActivity::class.java, shadowOf(main).nextStartedActivityForResult.intent).setup().get()
        waitFor("text shown") { findText(page.window.decorView, "Stay hungry") != null }
        // The author is shown with a leading dash, so "from" in the page becomes "— " followed by
        // its value.
        assertTrue(texts(page.window.decorView).contains("— Jobs"))
        // single() also checks that exactly one source was saved, and the id is set once it is
        // stored.
        val cached = offMain { TextOriginDao().getTextOriginCachePage(TextOriginDao().getAllTextOrigins().single().id!!) }
        assertEquals(listOf("Stay hungry" to "Jobs"), cached.map { it.content to it.author })
    }

    @Test
    fun ruleThatMatchesNothingStoresNothingAndAPageThatFailsGivesTheAppsMessage() {
        // The page has no fields named "text" or "author", so this rule matches nothing.
        val noMatch = TextOrigin(title = "Quotes", url = quoteUrl).apply { setRule("text", "author") }
        offMain { TextOriginDao().saveTextOrigin(noMatch) }
        // Read back so the source carries the id the database gave it.
        val origin = offMain { TextOriginDao().getAllTextOrigins() }.single()
        val page = Robolectric.buildActivity(TextOriginActivity::class.java,
            Intent(context, TextOriginActivity::class.java).putExtra("text_origin", origin)).setup().get()
        // There is nothing visible to wait for when nothing matches, so the test gives the
        // background load a fixed half second and then runs the posted UI work.
        Thread.sleep(500)
        idle()
        // nothing cached and the load time left alone, so the next load tries again
        assertEquals(emptyList<Any>(), offMain { TextOriginDao().getTextOriginCachePage(origin.id!!) })
        assertNull(offMain { TextOriginDao().getAllTextOrigins() }.single().lastLoadTime)
        assertTrue(page.findViewById<TextView>(R.id.tv_title).text.isEmpty())

        // Later requests to the page fail with 404, and a new screen for the same source must then
        // show the failure toast.
        server.failRequestsWithStatus("api/pub/info/quote", 404)
        Robolectric.buildActivity(TextOriginActivity::class.java,
            Intent(context, TextOriginActivity::class.java).putExtra("text_origin", origin)).setup()
        waitFor("message") { ShadowToast.getTextOfLatestToast() != null }
        // The toast text is also the assertion message, so a failure shows what was actually
        // displayed.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Could not load $quoteUrl"))
    }

    @Test
    fun loaderJobFillsTheCacheAndARefreshTapPutsTheTextIntoTheElementWidget() {
        // The rule picks "hitokoto" as the content and "from" as the author, which are the two
        // fields of the page served in setUp.
        offMain { TextOriginDao().saveTextOrigin(TextOrigin(title = "Quotes", url = quoteUrl).apply { setRule("hitokoto", "from") }) }
        val originId = offMain { TextOriginDao().getAllTextOrigins() }.single().id!!
        assertEquals("Stay hungry" to "Jobs", loadIntoElementWidget(originId))
    }

    /** An element widget's text from the source: the loader job fills the cache, the widget's "refresh text" tap takes it. */
    private fun loadIntoElementWidget(originId: Long): Pair<String?, String?> {
        // The widget row has appWidgetId 4 and one placeholder element linked to the source, and
        // its generated row id is used to read it back afterwards.
        val widgetId = offMain {
            WidgetRepository2().saveWidgetWithElements(null, listOf(TextElement(text = "…", originId = originId)), ElementWidgetEntity(appWidgetId = 4))
        }

        TextOriginLoader.scheduleLoad(context)
        // single() fails if scheduling added no job or more than one.
        val job = context.getSystemService(JobScheduler::class.java).allPendingJobs.single()
        assertEquals(TextOriginLoaderJobService::class.java.name, job.service.className)
        val service = Robolectric.buildService(TextOriginLoaderJobService::class.java).create().get()
        // Robolectric never runs scheduled jobs, so the service is created by hand and given
        // parameters that carry the pending job's id and extras.
        service.onStartJob(JobParameters(null, "", job.id, job.extras, null, null, 0, false, false, false, null, null, null))
        // Set once the service calls jobFinished from its background work.
        waitFor("job finished") { shadowOf(service).isJobFinished }
        // The page holds one item, so one cached entry is expected.
        assertEquals(1, offMain { TextOriginDao().getCacheCount(originId) })

        // the element widget's "refresh text" tap takes the cached text
        val refresh = WidgetAction(type = 9, data = "4").createActionIntent(context)
        val tap = Robolectric.buildActivity(ActionDispatchActivity::class.java, refresh).setup().get()
        waitFor("refreshed") { tap.isFinishing }
        // The widget is looked up by its row id, not by its appWidgetId.
        val text = offMain { WidgetRepository2().findWidgetById(widgetId) }!!.textElements.single()
        return text.text to text.author
    }

    /**
     * Finds the one unfinished work tagged with the worker's class name (single throws on none or
     * several), marks its initial delay as met so the test driver runs it on the single-thread
     * executor, polls until it ends, and returns its final state.
     */
    private fun runQueued(worker: Class<*>): WorkInfo {
        val manager = WorkManager.getInstance(context)
        val info = manager.getWorkInfosByTag(worker.name).get().single { !it.state.isFinished }
        WorkManagerTestInitHelper.getTestDriver(context)!!.setInitialDelayMet(info.id)
        waitFor("${worker.simpleName} done") { manager.getWorkInfoById(info.id).get()!!.state.isFinished }
        return manager.getWorkInfoById(info.id).get()!!
    }

    @Test
    fun dailySyncInsertsOnlyNewSourcesStoresTheVersionAndIsNotQueuedAgainTheSameDay() {
        // The return value is the unique id the server gives the source.
        val known = server.addTextSource("Known", "https://known.example", 2, arrayOf("a", "b"))
        server.addTextSource("Fresh", "https://fresh.example", 4, arrayOf("c", "d"))
        // A local copy of Known that has the same unique id but a different title and url; after
        // the sync its local title must remain, and no second Known may appear.
        offMain { TextOriginDao().saveTextOrigin(TextOrigin(title = "Known, renamed here", uniqueId = known, url = "https://known.example/x")) }

        "policy_dialog".putBoolean2(false)
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        assertEquals(WorkInfo.State.SUCCEEDED, runQueued(SyncTextOriginWorker::class.java).state)
        val origins = offMain { TextOriginDao().getAllTextOrigins() }
        assertEquals(listOf("Fresh", "Known, renamed here"), origins.map { it.title }.sorted())
        // The sync stores the server's list version under this key.
        assertEquals(2, getInt("sync_text_origin_version", 0))
        // The newly inserted source must also load its text into a widget.
        assertEquals("c" to "d", loadIntoElementWidget(origins.single { it.title == "Fresh" }.id!!))
        first.pause().stop().destroy()

        // a day later nothing is new: the sync runs, and another start that day queues none
        "sync_text_origin_time".putLong2(System.currentTimeMillis() - 25 * 3600 * 1000L)
        Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop().destroy()
        idle()
        assertEquals(WorkInfo.State.SUCCEEDED, runQueued(SyncTextOriginWorker::class.java).state)
        // Nothing is new on the server, so the count stays at two.
        assertEquals(2, offMain { TextOriginDao().getAllTextOrigins() }.size)
        // The run above wrote a new sync time, so a third start on the same day must leave no
        // unfinished sync work.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        assertEquals(emptyList<WorkInfo>(),
            WorkManager.getInstance(context).getWorkInfosByTag(SyncTextOriginWorker::class.java.name).get().filter { !it.state.isFinished })
    }

    @Test
    fun migrationAfterAnUpgradeStoresTheRewrittenRules() {
        // a source of an old version: rule in the old form, no version
        val old = TextOrigin(title = "Old", url = quoteUrl, rule = "content[hitokoto]author[from]", version = null)
        offMain { TextOriginDao().saveTextOrigin(old) }

        "policy_dialog".putBoolean2(true)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        assertEquals(WorkInfo.State.SUCCEEDED, runQueued(MigrateTextOriginWorker::class.java).state)
        val migrated = offMain { TextOriginDao().getAllTextOrigins() }.single()
        assertEquals(1, migrated.version)
        // After migration the rule is JSON with "content" and "author" keys that keep the old
        // field names.
        assertEquals("""{"content":"hitokoto","author":"from"}""", migrated.rule)
    }
}
