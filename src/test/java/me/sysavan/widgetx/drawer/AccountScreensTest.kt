/*
 * Checks the screens behind the Account tab's entries by running MainActivity under Robolectric
 * against the shared StubServer. Each test starts with the server reset, the preference cache
 * emptied, a test WorkManager and the onboarding flags off. Helpers switch the bottom navigation
 * to Account and click a preference. They follow the started intent by building the activity it
 * names, and they lay out RecyclerViews to read their rows. settle() alternates main looper time
 * with waits on the SimpleAsync executor, so network results have reached the views before they
 * are asserted.
 */
package me.sysavan.widgetx.drawer

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import app.net.ApiManager
import app.prefs.Preferences
import app.prefs.putBoolean2
import app.prefs.putString2
import app.util.PredefinedImageCache
import async.SimpleAsync
import com.google.android.material.bottomnavigation.BottomNavigationView
import me.sysavan.widgetx.MainActivity
import me.sysavan.widgetx.R
import me.sysavan.widgetx.ui.MainFragment
import me.sysavan.widgetx.ui.account.AccountFragment
import me.sysavan.widgetx.ui.account.AccountPreferencesFragment
import me.sysavan.widgetx.ui.account.RedPointPreference
import me.sysavan.widgetx.ui.common.CommonActivity
import me.sysavan.widgetx.ui.common.GuideIndexActivity
import me.sysavan.widgetx.ui.common.fragments.BaseWebViewFragment
import me.sysavan.widgetx.ui.common.fragments.MusicControlSettingsFragment
import me.sysavan.widgetx.ui.drawer.promotion.PromotionActivity
import me.sysavan.widgetx.ui.drawer.promotion.PromotionDetailFragment
import me.sysavan.widgetx.ui.drawer.promotion.PromotionListFragment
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import java.util.concurrent.TimeUnit

/** The screens behind the Account tab's entries. */
@RunWith(RobolectricTestRunner::class)
class AccountScreensTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * One server shared across tests, so startedBefore resets it each time.
     */
    private val server = stubs.server.StubServer.shared()

    @Before
    fun startedBefore() {
        server.reset()
        Preferences.cache.clear()
        // A test WorkManager is initialized here and its database is closed in closeWork after
        // every test.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        // past the welcome pages, the policy sheet and the guide
        putBoolean2("welcome_activity", false)
        putBoolean2("policy_dialog", false)
        putBoolean2("show_guide_index", false)
    }

    @After
    fun closeWork() = WorkManagerTestInitHelper.closeWorkDatabase()

    /** Runs the main looper until the app's background tasks (one worker thread) are done. */
    private fun settle() {
        // Each of three rounds advances the main looper by 300 ms and then waits up to 10 s for an
        // empty task. That task runs only after the work queued before it. The rounds repeat
        // because looper callbacks may queue more background work, and the last idle runs whatever
        // that work posted. A timeout throws and fails the test.
        repeat(3) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
            SimpleAsync.executorService.submit {}.get(10, TimeUnit.SECONDS)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun startMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { settle() }

    /**
     * The default argument starts a new MainActivity on each call. single() requires exactly one
     * MainFragment.
     */
    private fun accountEntries(main: MainActivity = startMain()): AccountPreferencesFragment {
        val mainFragment = main.supportFragmentManager.fragments.filterIsInstance<MainFragment>().single()
        // Setting selectedItemId acts like tapping the Account item.
        mainFragment.requireView().findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.menu_item_account
        settle()
        val account = mainFragment.childFragmentManager.findFragmentByTag(AccountFragment.TAG) as AccountFragment
        // The preferences fragment must be the only child of AccountFragment.
        return account.childFragmentManager.fragments.single() as AccountPreferencesFragment
    }

    /** Taps the entry and starts the activity it asks for. */
    private fun open(entries: AccountPreferencesFragment, key: String): ActivityController<out Activity> {
        entries.findPreference<Preference>(key)!!.performClick()
        return follow(shadowOf(app).nextStartedActivity)
    }

    private fun follow(intent: Intent): ActivityController<out Activity> {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<out Activity>
        return Robolectric.buildActivity(cls, intent).setup().also { settle() }
    }

    private fun Activity.fragments() = (this as FragmentActivity).supportFragmentManager.fragments

    private fun RecyclerView.rows(): List<View> {
        // Exact specs make the list bind its rows. Only rows that fit in 2000 px are returned.
        measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 720, 2000)
        return (0 until childCount).map { getChildAt(it) }
    }

    /**
     * Returns null for a view that is not VISIBLE, so a hidden text compares as null rather than
     * as its stale content.
     */
    private fun View.text(id: Int): CharSequence? = findViewById<TextView>(id).takeIf { it.visibility == View.VISIBLE }?.text

    @Test
    fun settingsChangedOnTheSettingsScreenAreWhatTheAppReads() {
        // a music widget asked for a player: the main screen prompts for one
        putBoolean2("require_music_package", true)
        // Registers a single media button handler labelled "Example Player", which becomes the
        // only player the settings list offers.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_MEDIA_BUTTON), ResolveInfo().apply {
            activityInfo = ActivityInfo().apply {
                packageName = "com.example.player"
                name = "com.example.player.MediaButtonReceiver"
                applicationInfo = ApplicationInfo().apply { packageName = "com.example.player" }
            }
            nonLocalizedLabel = "Example Player"
        })
        // The controller is kept so the main screen can be paused and resumed later.
        val mainController = Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
        val main = mainController.get()
        val prompt = main.supportFragmentManager.fragments.filterIsInstance<MusicControlSettingsFragment>().single()
        val playerRow = prompt.requireDialog().findViewById<TextView>(R.id.tv_package_set)
        assertEquals("Tap to set", playerRow.text.toString())

        val settings = open(accountEntries(main), "pref_settings").get()
        // The force_portrait switch starts checked, so the settings screen asks for portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, settings.requestedOrientation)
        val screen = settings.fragments().single().childFragmentManager.fragments.single() as PreferenceFragmentCompat

        val portrait = screen.findPreference<SwitchPreferenceCompat>("force_portrait")!!
        assertTrue(portrait.isChecked)
        portrait.performClick()
        assertFalse(portrait.isChecked)

        val player = screen.findPreference<ListPreference>("default_music_package")!!
        assertEquals(listOf("Example Player"), player.entries.map { it.toString() })
        player.performClick()
        settle()
        // The list preference's dialog is a DialogFragment in the settings fragment's own manager.
        // single() requires exactly one.
        val choice = screen.parentFragmentManager.fragments.filterIsInstance<DialogFragment>().single().requireDialog() as AlertDialog
        // getView builds the view of row 0, which performItemClick needs.
        choice.listView.performItemClick(choice.listView.adapter.getView(0, null, choice.listView), 0, 0)
        settle()
        assertEquals("Example Player", player.summary)

        // back on the main screen the prompt shows the player as set, and tapping it asks no more
        mainController.pause().resume()
        assertEquals("Set", playerRow.text.toString())
        shadowOf(app).clearNextStartedActivities()
        playerRow.performClick()
        // Once a player is set, tapping the row starts no activity.
        assertNull(shadowOf(app).nextStartedActivity)

        // screens opened afterwards follow the device's rotation, and the start no longer asks for a player
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, open(accountEntries(), "pref_about").get().requestedOrientation)
        assertTrue(startMain().supportFragmentManager.fragments.filterIsInstance<MusicControlSettingsFragment>().isEmpty())
    }

    @Test
    fun musicControlImageIsReplacedByAPickedPictureAndReset() {
        val settings = open(accountEntries(), "pref_settings").get()
        val screen = settings.fragments().single().childFragmentManager.fragments.single() as PreferenceFragmentCompat
        screen.findPreference<Preference>("music_control_images")!!.performClick()
        val images = follow(shadowOf(app).nextStartedActivity).get()
        val list = images.findViewById<RecyclerView>(R.id.recycler_view)
        // The four control images are listed in this order.
        assertEquals(listOf("Play", "Pause", "Previous song", "Next song"), list.rows().map { it.text(R.id.tv_title).toString() })
        // No row offers a reset before anything has been picked.
        assertTrue(list.rows().none { it.findViewById<View>(R.id.mb_reset).visibility == View.VISIBLE })
        // before any pick each row shows its default picture, one colour each, and a play control draws it
        fun shown(row: Int) = (list.rows()[row].findViewById<ImageView>(R.id.iv).drawable as BitmapDrawable).bitmap.getPixel(48, 48)
        // Four distinct values mean that each row shows its own default picture.
        assertEquals(4, (0..3).map(::shown).toSet().size)
        assertEquals(shown(0), PredefinedImageCache.loadAlbumOrImage(app, "play_or_pause")!!.getPixel(48, 48))

        // "Select" on the play image, then a picture from the gallery app
        list.rows()[0].findViewById<View>(R.id.btn_select).performClick()
        settle()
        val sources = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        // Chooses the source at index 1, which starts a chooser for result.
        sources.listView.performItemClick(sources.listView.adapter.getView(1, null, sources.listView), 1, 1)
        val picker = shadowOf(images).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.action)
        val picture = File(app.cacheDir, "play.png")
        picture.outputStream().use {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        shadowOf(images).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        settle()
        // The picked picture is stored in the cache as play.png, and its first pixel is red.
        val stored = PredefinedImageCache.getImageFile(app, "play.png")!!
        assertEquals(Color.RED, BitmapFactory.decodeFile(stored.path).getPixel(0, 0))

        // the row now offers to go back to the default image
        val reset = list.rows()[0].findViewById<View>(R.id.mb_reset)
        assertEquals(View.VISIBLE, reset.visibility)
        // Reset removes the stored file and hides the button again. The row then shows its default
        // colour again.
        reset.performClick()
        assertNull(PredefinedImageCache.getImageFile(app, "play.png"))
        assertEquals(View.GONE, list.rows()[0].findViewById<View>(R.id.mb_reset).visibility)
        assertEquals(Color.rgb(0x2e, 0x7d, 0x32), shown(0))
    }

    @Test
    fun promotionsListShowsTheServersPromotionsWithTheirState() {
        val day = TimeUnit.DAYS.toMillis(1)
        val now = System.currentTimeMillis()
        // Promotions are timed relative to now: two are running, one has ended and one has not
        // started yet.
        server.addPromotion("Spring sale", "https://promo.example/spring", "spring", "Half price", false, now - day, now + day)
        server.addPromotion("Member day", "https://promo.example/member", "member", "Every day", false, now - day, now + 2 * day)
        server.addPromotion("Winter sale", "https://promo.example/winter", "winter", "Gone", false, now - 10 * day, now - day)
        server.addPromotion("Summer sale", "https://promo.example/summer", "summer", "Soon", false, now + day, now + 10 * day)

        // the entry appears with the number of promotions not yet seen
        val entries = accountEntries()
        val entry = entries.findPreference<RedPointPreference>(AccountPreferencesFragment.KEY_PROMOTION)!!
        // The badge counts only the two running promotions, since none of them has been seen.
        assertEquals(2, entry.badgeCount)

        entry.performClick()
        val promotions = follow(shadowOf(app).nextStartedActivity)
        assertTrue(promotions.get() is PromotionActivity)
        val list = promotions.get().fragments().single() as PromotionListFragment
        val rows = list.requireView().findViewById<RecyclerView>(R.id.recycler_view).rows()
        // running ones only (the ended and the coming ones are left out), each marked as new
        assertEquals(listOf("Spring sale", "Member day"), rows.map { it.text(R.id.tv_title).toString() })
        assertEquals(listOf("Ongoing", "Ongoing"), rows.map { it.text(R.id.tv_status).toString() })
        assertTrue(rows.all { it.findViewById<View>(R.id.tv_new).visibility == View.VISIBLE })

        // a row opens its page
        rows[1].performClick()
        settle()
        val detail = promotions.get().fragments().single() as PromotionDetailFragment
        assertEquals("Every day", detail.requireView().text(R.id.tv_desc).toString())
        detail.requireView().findViewById<View>(R.id.btn_go).performClick()
        assertEquals("https://promo.example/member", shadowOf(app).nextStartedActivity.dataString)

        // back from the page returns to the list, back from the list closes the screen
        val bar = detail.requireView().findViewById<Toolbar>(R.id.toolbar)
        (0 until bar.childCount).map { bar.getChildAt(it) }.single { it is ImageButton }.performClick()
        settle()
        assertTrue(promotions.get().fragments().single() is PromotionListFragment)
        promotions.get().onBackPressed()
        settle()
        assertTrue(promotions.get().isFinishing)

        // seen now: the entry stays without a count
        assertEquals(0, accountEntries().findPreference<RedPointPreference>(AccountPreferencesFragment.KEY_PROMOTION)!!.badgeCount)
    }

    @Test
    fun feedbackOffersTheServersChannels() {
        server.addFeedbackChannel("Mail us", "mailto:support@example.org", "Answers within a day", false)
        // The second channel has an empty description.
        server.addFeedbackChannel("Forum", "https://forum.example/feedback", "", false)
        val feedback = open(accountEntries(), "pref_feedback")
        val rows = feedback.get().findViewById<RecyclerView>(R.id.recycler_view).rows()
        assertEquals(listOf("Mail us", "Forum"), rows.map { it.text(R.id.tv_title).toString() })
        // The empty description is hidden, so text() gives null for it.
        assertEquals(listOf("Answers within a day", null), rows.map { it.text(R.id.tv_desc)?.toString() })
        rows[0].performClick()
        val sent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, sent.action)
        assertEquals("mailto:support@example.org", sent.dataString)

        // without the server the screen says why and closes
        server.failRequests("api/pub/info/feedback", "Under maintenance")
        val failed = open(accountEntries(), "pref_feedback")
        assertEquals("Under maintenance", ShadowToast.getTextOfLatestToast())
        assertTrue(failed.get().isFinishing)
    }

    @Test
    fun aboutShowsTheChangeLog() {
        val about = open(accountEntries(), "pref_about").get()
        about.findViewById<View>(R.id.item_change_log).performClick()
        settle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val text = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
        // The dialog shows the whole changelog asset, unchanged.
        assertEquals(app.assets.open("changelog").bufferedReader().readText(), text)
    }

    @Test
    fun guidesOpenTheServersPagesUntilTheUserStarts() {
        // Turns the guide back on, since startedBefore switched it off.
        putBoolean2("show_guide_index", true)
        val guide = Robolectric.buildActivity(GuideIndexActivity::class.java).setup().also { settle() }.get()
        // Clicks a button, builds the activity it started and expects that activity to hold
        // exactly one web view fragment.
        fun pageAfterClick(id: Int): BaseWebViewFragment<*> {
            guide.findViewById<View>(id).performClick()
            val page = follow(shadowOf(app).nextStartedActivity).get()
            return page.fragments().single() as BaseWebViewFragment<*>
        }
        val article = pageAfterClick(R.id.btn_first)
        assertEquals(ApiManager.getNewbieArticleUrl(), shadowOf(article.webView as WebView).lastLoadedUrl)
        // the page's script gets the user's token from the app, and a site that a link leads to does not
        putString2("user_token", "token-1")
        val pages = shadowOf(article.webView as WebView).webViewClient
        pages.onPageStarted(article.webView, ApiManager.getNewbieArticleUrl(), null)
        assertEquals("token-1", article.getToken())
        pages.onPageStarted(article.webView, "https://elsewhere.example/page", null)
        assertNull(article.getToken())
        // The second guide button loads the video URL.
        assertEquals(ApiManager.getNewbieVideoUrl(), shadowOf(pageAfterClick(R.id.btn_second).webView as WebView).lastLoadedUrl)
        // the tutorial video is also an Account entry
        open(accountEntries(), "pref_video").get().let {
            assertEquals(ApiManager.getNewbieVideoUrl(), shadowOf((it.fragments().single() as BaseWebViewFragment<*>).webView).lastLoadedUrl)
        }

        // Back does not close the guide. Only the start button finishes it.
        guide.onBackPressed()
        assertFalse(guide.isFinishing)
        guide.findViewById<View>(R.id.btn_start).performClick()
        assertTrue(guide.isFinishing)
        // later starts no longer open it
        while (shadowOf(app).nextStartedActivity != null) continue
        startMain()
        // With the guide finished, starting the main screen starts no further activity.
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
