/*
 * Follows the app's launch chain under Robolectric. Each started activity is built and set up,
 * then the main looper is advanced by half a second. The next started activity is followed only if
 * the current one is finishing. The last activity reached is the one dumped and drawn; afterwards
 * it is paused, stopped and destroyed.
 */
package me.sysavan.widgetx

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.textfield.TextInputLayout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * Not part of the test suite (surefire excludes StartApp*). Run with
 *   mvn -q test -Dtest=StartApp
 * Launches the manifest's launcher activity (and the activity it hands over to), prints the visible texts of its view tree and
 * saves a PNG of the window to target/screenshots/ (-Dstartapp.out=DIR to change; surefire
 * hands -D properties of the mvn command line to the test JVM). @GraphicsMode(NATIVE) makes
 * View.draw paint real pixels; the default LEGACY mode would give a blank bitmap.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        // the app talks to the stand-in server on this machine
        stubs.server.StubServer.shared()
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        // Fails at once when the package declares no launcher activity.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: error("no MAIN/LAUNCHER activity in the manifest")
        // the launcher activity may hand over to another one (the welcome pages on a first run):
        // follow the activities it starts while it finishes
        var next: Intent? = intent
        var controller: ActivityController<out Activity>? = null
        // The loop stops at the first activity that either starts nothing or stays open. An
        // activity that starts another but keeps running is the one shown.
        while (next != null) {
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(next.component!!.className) as Class<out Activity>
            // setup() takes the activity through create, start, post-create, resume and visible.
            controller = Robolectric.buildActivity(cls, next).setup()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            // nextStartedActivity takes the intent off the shadow's queue, so each started
            // activity is followed only once.
            next = shadowOf(app).nextStartedActivity?.takeIf { controller.get().isFinishing }
        }
        val activity = controller!!.get()
        val cls = activity.javaClass
        val root = activity.window.decorView

        println("=== ${cls.name} (${root.width}x${root.height} px): visible texts")
        dump(root, 0)

        val dir = File(System.getProperty("startapp.out") ?: "target/screenshots").apply { mkdirs() }
        val file = File(dir, cls.simpleName + ".png")
        // The bitmap matches the decor view's laid-out size. The Config qualifiers give a 360 by
        // 640 dp screen at xhdpi (2x), which is 720 by 1280 px.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("=== screenshot: ${file.absolutePath}")
        controller.pause().stop().destroy()
    }

    /**
     * Prints one line per visible view that has text and skips hidden subtrees entirely. A
     * TextInputLayout prints its hint, a Toolbar its title, and a TextView its text or, when that
     * is empty, its hint. Indentation grows only under views that printed something, so layouts
     * without text add no indent.
     */
    private fun dump(view: View, depth: Int) {
        if (view.visibility != View.VISIBLE) return
        val text: CharSequence? = when (view) {
            is TextInputLayout -> view.hint?.let { "hint: $it" }
            is Toolbar -> view.title?.let { "title: $it" }
            is TextView -> view.text?.takeIf { it.isNotEmpty() } ?: view.hint?.let { "hint: $it" }
            else -> null
        }
        if (text != null) println("  ".repeat(depth) + "${view.javaClass.simpleName}${idName(view)}: $text")
        if (view is ViewGroup) for (i in 0 until view.childCount) dump(view.getChildAt(i), if (text != null) depth + 1 else depth)
    }

    /**
     * Ids without a resource entry name print nothing instead of failing.
     */
    private fun idName(view: View): String =
        if (view.id == View.NO_ID) "" else try { "#" + view.resources.getResourceEntryName(view.id) } catch (e: Exception) { "" }
}
