/*
 * Checks rules the screens share. Every data-bound layout in the source resources must inflate
 * into a fully bound instance of its own binding class. CommonActivity must show only the fragment
 * its tag names, and back presses must reach the newest fragment before the activity. Every test
 * starts with a reset StubServer and an empty Preferences cache.
 */
package me.sysavan.widgetx.base

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import androidx.appcompat.widget.Toolbar
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.test.core.app.ApplicationProvider
import app.prefs.Preferences
import me.sysavan.widgetx.R
import me.sysavan.widgetx.ui.common.CommonActivity
import me.sysavan.widgetx.ui.drawer.AboutFragment
import me.sysavan.widgetx.ui.drawer.OpenSourceFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** Rules of the shared foundation that the screens rest on. */
@RunWith(RobolectricTestRunner::class)
class FoundationTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun freshProcess() {
        // Resetting the shared stub server and the preference cache keeps state from earlier tests
        // out of this one.
        stubs.server.StubServer.shared().reset()
        Preferences.cache.clear()
    }

    /**
     * idleFor moves the paused main looper's clock 500 ms ahead and runs whatever becomes due, so
     * delayed fragment transactions also finish.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    /**
     * Turns a snake_case layout name into its binding base name, e.g. "item_open_source" becomes
     * "ItemOpenSource", to which "Binding" is added.
     */
    private fun camel(name: String) = name.split('_').joinToString("") { it.replaceFirstChar(Char::uppercase) }

    /**
     * DataBindingUtil finds each data-bound layout (root tag "layout/<name>_0") through the app's
     * mapper, and the binding it returns is the layout's class with every view field bound.
     */
    @Test
    fun everyDataBoundLayoutInflatesIntoItsBinding() {
        val activity = Robolectric.buildActivity(CommonActivity::class.java).create().get()
        val parent = FrameLayout(activity)
        val inflater = LayoutInflater.from(activity)
        // Reads the layout files relative to the working directory and keeps names whose root
        // carries the data-binding tag; the captured group leaves out the "_0" suffix.
        val tagged = File("src/main/res/layout").listFiles()!!.mapNotNull { file ->
            Regex("android:tag=\"layout/(\\w+)_0\"").find(file.readText())?.groupValues?.get(1)
        }.sorted()
        // More than 100 tagged layouts are expected, so a wrong working directory or a changed tag
        // pattern fails here instead of passing on an empty list.
        assertTrue(tagged.size > 100)
        // Faults are collected as strings rather than thrown, so one run reports every broken
        // layout, and the final comparison with an empty list prints them all.
        val faults = tagged.mapNotNull { name ->
            try {
                val id = activity.resources.getIdentifier(name, "layout", activity.packageName)
                val binding = DataBindingUtil.inflate<ViewDataBinding>(inflater, id, parent, false)
                    ?: return@mapNotNull "$name: no binding"
                // The returned binding may be a subclass, so its superclass chain is walked to
                // find the class named after the layout.
                val base = generateSequence<Class<*>>(binding.javaClass) { it.superclass }
                    .firstOrNull { it.simpleName == camel(name) + "Binding" }
                    ?: return@mapNotNull "$name: bound as ${binding.javaClass.name}"
                // getBinding on the root must return this same object, which shows the binding is
                // attached to its view.
                assertSame(binding, DataBindingUtil.getBinding<ViewDataBinding>(binding.root))
                // Only fields declared on the layout's binding class that hold views or nested
                // bindings are checked; any left null means the binding is incomplete, and the
                // first per layout is reported.
                base.declaredFields.filter {
                    View::class.java.isAssignableFrom(it.type) || ViewDataBinding::class.java.isAssignableFrom(it.type)
                }.filter { it.get(binding) == null }.map { "$name: ${it.name} not bound" }.firstOrNull()
            } catch (e: Exception) {
                "$name: $e"
            }
        }
        assertEquals(emptyList<String>(), faults)
    }

    /**
     * CommonActivity shows the fragment registered under the tag; a tag it does not know (or no tag)
     * closes it at once.
     */
    @Test
    fun commonActivityShowsTheFragmentOfItsTag() {
        val about = Robolectric.buildActivity(CommonActivity::class.java,
            Intent(app, CommonActivity::class.java).putExtra(CommonActivity.TAG_NAME, "AboutFragment")).setup()
        assertTrue(about.get().supportFragmentManager.fragments.single() is AboutFragment)
        // Both an unknown tag and a missing tag must finish the activity without adding a
        // fragment.
        for (intent in listOf(Intent(app, CommonActivity::class.java).putExtra(CommonActivity.TAG_NAME, "NoSuchFragment"),
                              Intent(app, CommonActivity::class.java))) {
            val unknown = Robolectric.buildActivity(CommonActivity::class.java, intent).setup()
            assertTrue(unknown.get().isFinishing)
            assertTrue(unknown.get().supportFragmentManager.fragments.isEmpty())
        }
    }

    /**
     * A fragment that handles back presses gets the press before the activity (newest first); once
     * it is gone, back reaches the activity again, however the fragment was closed.
     */
    @Test
    fun backGoesToTheOpenFragmentFirst() {
        val about = Robolectric.buildActivity(CommonActivity::class.java,
            Intent(app, CommonActivity::class.java).putExtra(CommonActivity.TAG_NAME, "AboutFragment")).setup()
        val activity = about.get()
        // Returns the single attached OpenSourceFragment, or null once it is gone.
        fun openSourceList() = activity.supportFragmentManager.fragments.filterIsInstance<OpenSourceFragment>().singleOrNull()

        // closed by back
        activity.findViewById<View>(R.id.item_open_source).performClick()
        idle()
        assertNotNull(openSourceList())
        activity.onBackPressed()
        idle()
        assertEquals(null, openSourceList())
        assertFalse(activity.isFinishing)

        // closed by its toolbar's arrow: the next back belongs to the activity
        activity.findViewById<View>(R.id.item_open_source).performClick()
        idle()
        val list = openSourceList()!!
        val bar = list.requireView().findViewById<Toolbar>(R.id.toolbar)
        (0 until bar.childCount).map { bar.getChildAt(it) }.single { it is ImageButton }.performClick()
        idle()
        assertEquals(null, openSourceList())
        activity.onBackPressed()
        idle()
        // After closing by the arrow, the fragment no longer takes back presses, so this back
        // finishes the activity.
        assertTrue(activity.isFinishing)
    }
}
