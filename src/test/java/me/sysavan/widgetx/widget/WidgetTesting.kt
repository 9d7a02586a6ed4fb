/*
 * Gives the widget tests the Robolectric steps that a user and the launcher would take: binding a
 * widget id and opening its configure screen, answering the picture chooser, confirming, and
 * reading the host's state. Most steps end in drain, which runs the app's SimpleAsync executor and
 * the paused main looper in turn, so a test can assert as soon as a call returns. Room work that
 * must stay off the main thread goes through offMain, which keeps the main looper turning while it
 * waits.
 */
package me.sysavan.widgetx.widget

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ClipData
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.widget.ImageButton
import androidx.appcompat.widget.Toolbar
import androidx.test.core.app.ApplicationProvider
import async.SimpleAsync
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import me.sysavan.widgetx.R
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** What the widget tests share: the app, the launcher's part, waiting for the app's background work, pictures. */
object WidgetTesting {
    /**
     * Read on each access, so each test sees the application of its own Robolectric run.
     */
    val app: Application get() = ApplicationProvider.getApplicationContext()

    val manager: AppWidgetManager get() = AppWidgetManager.getInstance(app)

    /**
     * Room refuses queries on the main thread, where the test runs: the app queries off it too.
     * The main looper keeps turning meanwhile, as the work may wait for it (Glide).
     */
    fun <T> offMain(block: () -> T): T {
        // A fresh executor thread runs the block. The loop below polls instead of blocking on get,
        // because a blocked main thread would stall any work that waits for the looper.
        val result = Executors.newSingleThreadExecutor().submit(Callable(block))
        while (!result.isDone) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(2)
        }
        // The task is done by now, so get returns at once; if the block failed, get rethrows that
        // failure wrapped in an ExecutionException.
        return result.get()
    }

    /**
     * Lets the app's SimpleAsync tasks and what they post to the main thread run out; the main
     * looper keeps turning meanwhile, as tasks may wait for it.
     */
    fun drain() {
        val looper = shadowOf(Looper.getMainLooper())
        repeat(4) {
            // The empty task is a marker that is done only once the executor reaches it. Each of
            // the four rounds lets one more hop of work run through: a task, then what it posts to
            // main, then any task that post queues.
            val done = SimpleAsync.executorService.submit {}
            while (!done.isDone) {
                looper.idle()
                Thread.sleep(5)
            }
            // Runs what the last tasks posted before the next marker is queued.
            looper.idle()
        }
    }

    /** A w x h PNG in the app's cache, as a file uri (what a picker hands back). */
    fun png(name: String, w: Int, h: Int, color: Int = Color.RED): Uri {
        // eraseColor fills every pixel, so any pixel read back gives the colour.
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        val file = File(app.cacheDir, name)
        // PNG is lossless, so the quality of 100 has no effect; use closes the stream even if
        // compress throws.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    /**
     * The launcher's widget picker: the host binds a new id to the provider and opens the
     * provider's configure activity for it.
     */
    fun <A : Activity> placeFromPicker(provider: Class<out AppWidgetProvider>, id: Int): A {
        // Without this the shadow refuses the bind, and the assertion below fails.
        shadowOf(manager).setAllowedToBindAppWidgets(true)
        assertTrue(manager.bindAppWidgetIdIfAllowed(id, ComponentName(app, provider)))
        // GET_META_DATA is needed for metaData to be filled; the provider's appwidget-provider
        // resource id sits under META_DATA_APPWIDGET_PROVIDER.
        val info = app.packageManager.getReceiverInfo(ComponentName(app, provider), android.content.pm.PackageManager.GET_META_DATA)
        val configure = configureActivityOf(info.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER))
        val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClassName(app, configure)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        // Class.forName needs android:configure to hold a fully qualified class name; a relative
        // name starting with a dot would not load.
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(configure) as Class<A>
        // setup runs create, start and resume; drain then lets the screen's background loading
        // finish.
        return Robolectric.buildActivity(cls, intent).setup().get().also { drain() }
    }

    /** android:configure of an appwidget-provider XML. */
    private fun configureActivityOf(xml: Int): String {
        val parser = app.resources.getXml(xml)
        // Skips the prolog up to the root element, where the attribute sits.
        while (parser.next() != org.xmlpull.v1.XmlPullParser.START_TAG) Unit
        // A missing attribute gives null, which fails the non-null return type.
        return parser.getAttributeValue("http://schemas.android.com/apk/res/android", "configure")
    }

    /** Opens a configure activity to edit a stored widget, as the Widgets tab does. */
    fun <A : Activity> openToEdit(cls: Class<A>, widget: android.os.Parcelable): A =
        Robolectric.buildActivity(cls, Intent(app, cls).putExtra("widget", widget)).setup().get().also { drain() }

    /**
     * Answers the app's "select a picture" list with "From files" and hands the files back as the
     * picker would.
     */
    fun answerPicker(activity: Activity, vararg uris: Uri) {
        // Granted up front, so the app shows its source list instead of asking for storage access.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        drain()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Item 0 is the "From files" entry.
        shadowOf(dialog).clickOnItem(0)
        drain()
        // The request the activity made; handing back its intent lets the shadow route the result
        // to the matching request code.
        val started = shadowOf(activity).nextStartedActivityForResult
        val result = Intent()
        // One uri comes back as data, several as ClipData with the first as its initial item; an
        // empty uris fails at uris[0].
        if (uris.size == 1) {
            result.data = uris[0]
        } else {
            result.clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        }
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result)
        drain()
    }

    fun confirm(activity: BaseWidgetActivity) {
        activity.binding.btnConfirm.performClick()
        drain()
    }

    /** Drops the record of the activities started so far (the newest is read first). */
    fun forgetStartedActivities() {
        // Each read removes the newest entry, so the loop ends with the record empty.
        while (shadowOf(app).nextStartedActivity != null) Unit
    }

    /**
     * Toolbar does not expose its navigation button, so this clicks the child ImageButton that
     * shows the same navigationIcon instance; first throws if there is none.
     */
    fun clickNavigation(toolbar: Toolbar) {
        (0 until toolbar.childCount).map(toolbar::getChildAt)
            .first { it is ImageButton && it.drawable === toolbar.navigationIcon }.performClick()
    }

    /**
     * The reified cast fails if the container holds no fragment, or a fragment of another type.
     */
    inline fun <reified F> fragmentOf(activity: androidx.fragment.app.FragmentActivity): F =
        activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as F
}
