/*
 * Shared helpers for Robolectric tests of the app against StubServer. server() empties the stub,
 * the preferences cache and a test WorkManager, and must run before each test; signIn builds on it
 * by registering a user and storing that user on the device. settle and waitFor drive the paused
 * main looper once background work is done, so tests call one of them after every click that
 * starts a request. The view helpers walk the view tree by the text on screen and by click
 * targets. DrawnTexts collects every string drawn on a Canvas into one process-wide list.
 */
package me.sysavan.widgetx.net

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Canvas
import android.graphics.Paint
import android.os.AsyncTask
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import app.account.AccountManager
import app.entity.ElementWidgetEntity
import app.entity.TextElement
import app.net.ApiManager
import app.prefs.putBoolean2
import app.prefs.putString2
import app.widget3.WidgetRepository2
import async.SimpleAsync
import me.sysavan.widgetx.service.foreground.DaemonService
import me.sysavan.widgetx.widget.element.ElementWidget
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLegacyCanvas
import org.robolectric.shadows.ShadowToast
import stubs.server.StubServer
import java.util.Collections
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.Executors

/** What the tests share: the stand-in server, waiting for the app's background work, finding and tapping views. */
object ServerTesting {
    val context: Context get() = ApplicationProvider.getApplicationContext()

    /**
     * The stand-in server, emptied, with the app past its first-run pages. Call it in @Before: the
     * app keeps preferences in a process-wide cache (app.prefs.Preferences.cache) that outlives
     * each test's application, so it is emptied here too.
     */
    fun server(): StubServer {
        // Cleared before the first-run flags below are written, so they land in an empty cache.
        app.prefs.Preferences.cache.clear()
        val server = StubServer.shared()
        server.reset()
        // The test WorkManager must exist before the app enqueues work; UpdateCheckTest later
        // drives FetchUserFlagsWorker through this instance's test driver.
        androidx.work.testing.WorkManagerTestInitHelper.initializeTestWorkManager(context)
        "welcome_activity".putBoolean2(false)
        "policy_dialog".putBoolean2(false)
        "show_guide_index".putBoolean2(false)
        return server
    }

    /**
     * Lets the app's SimpleAsync tasks and AsyncTasks finish and runs what they post to the main
     * thread, round after round (a result often starts the next task). Work on coroutine
     * dispatchers is waited for with waitFor.
     */
    fun settle(rounds: Int = 10) {
        val looper = shadowOf(Looper.getMainLooper())
        repeat(rounds) {
            // get() blocks until this empty task has run on SimpleAsync's executor; if that
            // executor runs tasks one at a time in order, everything queued before it has run by
            // then.
            SimpleAsync.executorService.submit {}.get()
            val asyncTasks = CountDownLatch(1)
            // SERIAL_EXECUTOR runs one AsyncTask at a time, in order, so the latch opens only
            // after every task queued before it has finished.
            AsyncTask.SERIAL_EXECUTOR.execute { asyncTasks.countDown() }
            // The main looper is idled every 10 ms while waiting, so results posted meanwhile run
            // and can queue the tasks that the next round waits for.
            while (!asyncTasks.await(10, TimeUnit.MILLISECONDS)) looper.idle()
            looper.idle()
            // The short sleep gives work started on other threads in this round time to post back
            // before the next round begins.
            Thread.sleep(20)
        }
        looper.idle()
    }

    /** Runs the main looper until the condition holds: the app's tasks and coroutines post back to it. */
    fun waitFor(what: String, condition: () -> Boolean) {
        // A deadline 15 seconds away in wall-clock time; past it, check throws
        // IllegalStateException with the name of what was awaited.
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            // The looper is idled before the first test of the condition, so pending main-thread
            // work runs even when the condition already holds.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(10)
        }
    }

    /** Runs a block off the main thread (Room refuses the main thread) and returns its result. */
    fun <T> offMain(block: () -> T): T = Executors.newSingleThreadExecutor().submit(Callable(block)).get()

    /** A user registered on the server and signed in on the device, as after the login screen. */
    fun signIn(server: StubServer, nickname: String, password: String = "secret123"): String {
        // The token goes into the "user_token" preference before the profile request below, which
        // runs off the main thread; the !! fails if that request returns null.
        val token = server.createUser(nickname, password)
        "user_token".putString2(token)
        offMain { AccountManager.login(context, ApiManager.getUserProfile()!!) }
        return token
    }

    /** The texts on screen under the view. */
    fun texts(view: View): List<String> = when {
        // isShown is false when the view or any ancestor is not visible, or when the view is
        // detached, so a hidden subtree contributes nothing.
        !view.isShown -> emptyList()
        // A TextView is a leaf here; Button and EditText extend it, so their labels count too.
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Searches depth first, children in index order, and returns the first shown TextView whose
     * whole text equals the argument, or null. Only exact matches count: "Notes" does not find
     * "Notes app".
     */
    fun findText(view: View, text: String): View? {
        if (view.isShown && view is TextView && view.text.toString() == text) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) findText(view.getChildAt(i), text)?.let { return it }
        return null
    }

    /** The view or the nearest parent that listens to clicks, as a finger's tap finds it. */
    fun tap(view: View) {
        var v = view
        // The tapped view must sit under a clickable ancestor. Otherwise the loop climbs past the
        // root, and the cast of a parent that is not a View throws.
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
    }

    /** An app with a launcher activity, as the package manager lists it. */
    fun installApp(packageName: String, label: String) {
        // Registers the package, its label and a launcher activity named after the package. For
        // example, "org.example.maps" gets the activity "org.example.maps.Main" labelled "Maps",
        // so MAIN/LAUNCHER queries list it.
        val pm = shadowOf(context.packageManager)
        pm.installPackage(PackageInfo().apply {
            this.packageName = packageName
            applicationInfo = ApplicationInfo().apply { this.packageName = packageName; nonLocalizedLabel = label }
        })
        val main = ComponentName(packageName, "$packageName.Main")
        pm.addActivityIfNotPresent(main)
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    /**
     * Null when no toast has been shown in this test.
     */
    fun lastToast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    /**
     * An element widget on the home screen with one text (e.g. "{w_temp}") showing the variables,
     * drawn once and watched by DaemonService, as ElementWidget asks it to.
     */
    fun elementWidgetShowing(appWidgetId: Int, text: String, variables: String) {
        val manager = AppWidgetManager.getInstance(context)
        // Registers the id as an ElementWidget instance on the shadow manager before anything is
        // saved or drawn.
        shadowOf(manager).bindAppWidgetId(appWidgetId, ComponentName(context, ElementWidget::class.java))
        offMain {
            // The widget row and its one text element are written together off the main thread;
            // the element is as wide as the 300-wide widget.
            WidgetRepository2().saveWidgetWithElements(null, listOf(TextElement(text = text, width = 300f)),
                ElementWidgetEntity(appWidgetId = appWidgetId, width = 300, height = 80, variables = variables, ready = 1))
        }
        // Draws the widget; settle then lets its background work finish, so the request to start
        // DaemonService reaches the application.
        ElementWidget.updateWidget(context, manager, appWidgetId)
        settle()
        // nextStartedService returns the earliest start not yet read; it must be DaemonService.
        val watch = shadowOf(context as Application).nextStartedService
        check(watch.component?.className == DaemonService::class.java.name) { "no watch request: $watch" }
        // Robolectric does not run a started service by itself, so the recorded intent is
        // delivered by building the service and calling onStartCommand with flags 0 and start id
        // 1.
        Robolectric.buildService(DaemonService::class.java, watch).create().startCommand(0, 1)
        settle()
    }
}

/** Canvas, noting every text drawn (what a widget's bitmap shows); tests add it with @Config(shadows = ...). */
@Implements(Canvas::class)
class DrawnTexts : ShadowLegacyCanvas() {
    companion object {
        /**
         * A synchronized list, so appends from any drawing thread are serialized; as it lives in
         * the companion, it gathers text from every Canvas in the process.
         */
        val texts: MutableList<String> = Collections.synchronizedList(ArrayList())
    }

    @Implementation
    override fun drawText(text: CharSequence, start: Int, end: Int, x: Float, y: Float, paint: Paint) {
        // The call to super keeps the legacy shadow's own recording. Only the drawn range is
        // noted: text "a{b}c" with start 1 and end 4 gives "{b}".
        super.drawText(text, start, end, x, y, paint)
        texts.add(text.subSequence(start, end).toString())
    }

    @Implementation
    override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
        super.drawText(text, x, y, paint)
        texts.add(text)
    }
}
