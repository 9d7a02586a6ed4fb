/*
 * Robolectric tests that start MainActivity against the stub server and check its start-up work:
 * the upgrade check and its dialog, the reward sheet's receive button with a failing and then a
 * working request, and the user-flags worker. setUp resets the server for each test, and start()
 * launches the activity and settles background work. The tests then read dialogs from the fragment
 * manager, the server's request log and the stored preferences.
 */
package me.sysavan.widgetx.net

import androidx.fragment.app.FragmentActivity
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import app.prefs.getBoolean
import app.prefs.getInt
import app.prefs.getString
import me.sysavan.widgetx.MainActivity
import me.sysavan.widgetx.R
import me.sysavan.widgetx.net.ServerTesting.context
import me.sysavan.widgetx.net.ServerTesting.settle
import me.sysavan.widgetx.service.worker.FetchUserFlagsWorker
import me.sysavan.widgetx.ui.common.fragments.AutomaticDialogFragment
import me.sysavan.widgetx.ui.common.fragments.UpgradeDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.server.StubServer

/** The update check, the "automatic" reward sheet and the user-flags worker, as MainActivity starts them. */
@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = ServerTesting.server()
    }

    private fun start(): FragmentActivity {
        // setup() runs create through resume, and settle lets the requests those steps start
        // complete before a test looks for dialogs.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        return activity
    }

    /**
     * The first fragment of type T directly in the activity's fragment manager, or null; fragments
     * nested in other fragments are not searched.
     */
    private inline fun <reified T> FragmentActivity.shown(): T? =
        supportFragmentManager.fragments.filterIsInstance<T>().firstOrNull()

    @Test
    fun newerVersionOnTheServerBringsTheUpgradeDialogAtStart() {
        server.publishUpgrade(2, "Faster widgets", "https://example.org/widgetx.apk")
        val activity = start()
        assertNotNull(activity.shown<UpgradeDialogFragment>())
        assertTrue("app_update_info".getString()!!.contains("Faster widgets"))
    }

    @Test
    fun installedVersionOnTheServerBringsNoDialog() {
        // This is the same call as in the test above but with version 1. Together the two tests
        // pin the rule: a dialog and stored update info appear only when the server's version is
        // newer than the installed one.
        server.publishUpgrade(1, "Same build", "https://example.org/widgetx.apk")
        val activity = start()
        assertTrue(server.requestLog().contains("GET api/res/upgrade/check/widgetx"))
        assertNull(activity.shown<UpgradeDialogFragment>())
        assertNull("app_update_info".getString())
    }

    @Test
    fun automaticRewardIsOfferedAtStartAndAServerErrorShowsTheAppsMessage() {
        val token = ServerTesting.signIn(server, "reader")
        server.offerAutomatic(128, 7)
        val activity = start()
        val sheet = activity.shown<AutomaticDialogFragment>()!!

        // Requests to this path fail until clearFailures below. Meanwhile the sheet must stay
        // open, show the generic error and leave bit 128 of "automatic" unset.
        server.failRequests("api/p/automatic/128", null)
        sheet.binding.btnReceive.performClick()
        settle()
        assertEquals(context.getString(R.string.unknown_error), ServerTesting.lastToast())
        assertTrue(sheet.isAdded)
        // Masking with 128 tests just that bit, so other stored bits do not matter: a stored 7
        // gives 0, and 135 gives 128.
        assertEquals(0, "automatic".getInt(0) and 128)

        server.clearFailures()
        sheet.binding.btnReceive.performClick()
        settle()
        assertEquals(context.getString(R.string.receive_successful), ServerTesting.lastToast())
        assertEquals(128, "automatic".getInt(0) and 128)
        // Success is checked on both sides: the bit stored on the device and the server's account,
        // now marked pro.
        assertTrue(server.userInfo(token)!!.contains("\"proType\":true"))
    }

    @Test
    fun flagsWorkerStoresTheFlagsTheServerHolds() {
        val token = ServerTesting.signIn(server, "flagged")
        server.setUserFlag(token, 2)
        server.setUserFlag(token, 4)
        start()
        // single() fails if start enqueued no worker under this tag, or more than one.
        val work = WorkManager.getInstance(context).getWorkInfosByTag(FetchUserFlagsWorker::class.java.name).get().single()
        // The worker waits on an initial delay; the test driver marks the delay as met, so the
        // test WorkManager runs the worker now.
        WorkManagerTestInitHelper.getTestDriver(context)!!.setInitialDelayMet(work.id)
        settle()
        assertEquals(WorkInfo.State.SUCCEEDED, WorkManager.getInstance(context).getWorkInfoById(work.id).get()!!.state)
        // Flags 2 and 4 set on the server arrive as one stored value, 2 or 4 = 6.
        assertEquals(6, "user_flags".getInt(0))
        // With true as the default, this passes only if the worker wrote false.
        assertFalse("need_show_first_score".getBoolean(true))
    }
}
