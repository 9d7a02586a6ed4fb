/*
 * Checks cloud sharing against a StubServer. A user signs in through ServerTesting and, where
 * needed, a publisher profile is created. Screens are opened in CommonActivity by their fragment
 * tag, and a picture or a .wpg package is uploaded. The first item of a cloud tab is then
 * downloaded through the detail screen and a DownloadService built by hand, and the downloaded
 * file is compared byte for byte with the upload. ServerTesting.settle() runs between steps so
 * that background work and the main looper catch up. Two further tests cover a user without a
 * publisher profile and an upload attempt while logged out.
 */
package me.sysavan.widgetx.cloud

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import app.account.AccountManager
import app.model.UserProfile
import app.net.ApiClient
import app.prefs.getString
import app.util.FileStore
import com.google.android.material.tabs.TabLayout
import me.sysavan.widgetx.R
import me.sysavan.widgetx.net.ServerTesting
import me.sysavan.widgetx.net.ServerTesting.context
import me.sysavan.widgetx.net.ServerTesting.settle
import me.sysavan.widgetx.net.ServerTesting.waitFor
import me.sysavan.widgetx.service.foreground.DownloadService
import me.sysavan.widgetx.ui.cloud.CloudResourceListFragment
import me.sysavan.widgetx.ui.cloud.EditPublisherFragment
import me.sysavan.widgetx.ui.cloud.UploadResourceFragment
import me.sysavan.widgetx.ui.cloud.UploadWpgFragment
import me.sysavan.widgetx.ui.common.CommonActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServer
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Sharing a picture and a widget package to the cloud and downloading them from the cloud lists. */
@RunWith(RobolectricTestRunner::class)
class CloudResourceTest {
    /**
     * A fresh server for each test, taken in setUp.
     */
    private lateinit var server: StubServer
    private val app get() = context as Application

    @Before
    fun setUp() {
        server = ServerTesting.server()
        // Storage permissions are granted up front, so the upload and download paths find them
        // already granted.
        shadowOf(app).grantPermissions(
            android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    /**
     * A depth-first list of every fragment, including child fragments. It is needed because the
     * list fragments sit inside the cloud screen's child managers.
     */
    private fun all(fm: FragmentManager): List<Fragment> = fm.fragments.flatMap { listOf(it) + all(it.childFragmentManager) }

    /** CommonActivity showing the screen of the tag, with the arguments its launcher gives. */
    private fun screen(tag: String, args: Bundle? = null): CommonActivity {
        // CommonActivity picks its screen by TAG_NAME. PARAMS is added only when arguments are
        // given, so null args leave the extra out entirely.
        val intent = Intent(context, CommonActivity::class.java).putExtra(CommonActivity.TAG_NAME, tag)
        if (args != null) intent.putExtra(CommonActivity.PARAMS, args)
        return Robolectric.buildActivity(CommonActivity::class.java, intent).setup().get().also { settle() }
    }

    /**
     * A 32x24 PNG in a single colour. The tests use different colours (blue picture, green
     * preview), so their bytes differ.
     */
    private fun pngBytes(color: Int): ByteArray = java.io.ByteArrayOutputStream().also {
        Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
            .compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    /** A user signed in with a publisher profile, as saved by the publisher form. */
    private fun signInAsPublisher(nickname: String) {
        ServerTesting.signIn(server, nickname)
        // Creates the profile under the signed-in user's uniqueId. The !! fails the test if signIn
        // left no current user.
        ServerTesting.offMain { ApiClient().updatePublisher(UserProfile(AccountManager.getCurrentUser(context)!!.uniqueId, nickname)) }
    }

    /** The upload screen with a picture chosen in the system picker and a description typed. */
    private fun uploadScreenWithPicture(
        upload: CommonActivity = screen(UploadResourceFragment.TAG, Bundle().apply { putString(UploadResourceFragment.FILE_PATH_KEY, null) })
    ): Pair<CommonActivity, File> {
        // The default screen gets a null FILE_PATH_KEY, so it starts with no file. Tapping the
        // image asks the system for content, and the test answers that request.
        upload.findViewById<View>(R.id.iv).performClick()
        val pick = shadowOf(upload).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        val picture = File(context.cacheDir, "sunset.png").apply { writeBytes(pngBytes(Color.BLUE)) }
        // RESULT_OK with the file's Uri stands in for the user's pick.
        shadowOf(upload).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        upload.findViewById<EditText>(R.id.et_content).setText("Blue hour")
        return upload to picture
    }

    /** Opens the cloud screen on a tab, taps its first item and the download button, and runs the download service. */
    private fun downloadFirstItemOfTab(tab: Int): CommonActivity {
        val cloud = screen("CloudResourceFragment")
        cloud.findViewById<TabLayout>(R.id.b).getTabAt(tab)!!.select()
        settle()
        // The list fragment of the selected tab is taken as the first list fragment that is
        // resumed.
        val list = all(cloud.supportFragmentManager).filterIsInstance<CloudResourceListFragment>().first { it.isResumed }
        val recycler = list.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        // The fab is expected to be hidden on the cloud list.
        assertFalse(list.requireView().findViewById<View>(R.id.fab).isShown)
        // A RecyclerView creates child views only after measure and layout, and getChildAt(0)
        // would be null without them.
        recycler.measure(0, 0)
        recycler.layout(0, 0, 720, 1280)
        // Exactly one item is expected, namely the one uploaded in this test.
        assertEquals(1, recycler.adapter!!.itemCount)
        recycler.getChildAt(0).performClick()
        val detail = Robolectric.buildActivity(CommonActivity::class.java, shadowOf(cloud).nextStartedActivity).setup().get()
        settle()
        detail.findViewById<View>(R.id.share_button).performClick()
        settle()
        // The service start requested by the download button is taken from the shadow and run by
        // hand with flags 0 and startId 1.
        Robolectric.buildService(DownloadService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        settle(20)
        return detail
    }

    @Test
    fun uploadedPictureIsInTheCloudListAndDownloadsIntoTheImageLibrary() {
        signInAsPublisher("sharer")
        val cloud = screen("CloudResourceFragment")
        // Once a publisher has opened the cloud screen, the external_id preference holds that
        // user's uniqueId.
        assertEquals(AccountManager.getCurrentUser(context)!!.uniqueId, "external_id".getString())
        cloud.findViewById<View>(R.id.ib_upload).performClick()
        val (upload, picture) = uploadScreenWithPicture(
            Robolectric.buildActivity(CommonActivity::class.java, shadowOf(cloud).nextStartedActivityForResult.intent).setup().get())
        upload.findViewById<View>(R.id.ib_confirm).performClick()
        settle()
        assertEquals(context.getString(R.string.shared), ServerTesting.lastToast())
        assertTrue(upload.isFinishing)

        // another phone: the picture is not in its library yet
        FileStore.getOriginDir(context).listFiles()!!.forEach { it.delete() }
        val detail = downloadFirstItemOfTab(0)
        assertEquals("Blue hour", detail.findViewById<TextView>(R.id.description_view).text.toString())
        assertEquals("sharer", detail.findViewById<TextView>(R.id.nickname_view).text.toString())
        // single() fails if the download wrote no file or more than one.
        val library = FileStore.getOriginDir(context).listFiles()!!.single()
        assertArrayEquals(picture.readBytes(), library.readBytes())
        assertEquals(context.getString(R.string.download_success), ServerTesting.lastToast())
        // the button follows a moment after the download's message
        waitFor("shown as downloaded") { detail.findViewById<TextView>(R.id.share_button).text.toString() == context.getString(R.string.downloaded) }
        // The download went through the server's picture download path.
        assertTrue(server.requestLog().any { it.startsWith("GET api/res/picture/download/") })
    }

    @Test
    fun uploadedWidgetPackageDownloadsIntoThePackages() {
        signInAsPublisher("builder")
        val wpg = File(context.cacheDir, "clock.wpg")
        // A minimal package: a widget.json entry and a PNG preview entry.
        ZipOutputStream(wpg.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("widget.json")); zip.write("{\"type\":\"element\"}".toByteArray()); zip.closeEntry()
            zip.putNextEntry(ZipEntry("preview.png")); zip.write(pngBytes(Color.GREEN)); zip.closeEntry()
        }
        val upload = screen(UploadWpgFragment.TAG, Bundle().apply { putString(UploadWpgFragment.ARG_FILE_PATH, wpg.path) })
        upload.findViewById<EditText>(R.id.et_content).setText("Clock")
        upload.findViewById<View>(R.id.ib_confirm).performClick()
        settle()
        assertEquals(context.getString(R.string.shared), ServerTesting.lastToast())
        assertTrue(upload.isFinishing)

        downloadFirstItemOfTab(2)
        val imported = FileStore.getWidgetPackagesDir(context).listFiles()!!.single()
        assertTrue(imported.name.endsWith(".wpg"))
        // The imported package keeps the .wpg suffix and the exact bytes that were uploaded.
        assertArrayEquals(wpg.readBytes(), imported.readBytes())
    }

    @Test
    fun aSignedInUserWithoutAPublisherProfileLandsOnThePublisherForm() {
        ServerTesting.signIn(server, "newcomer")
        // Without a profile the cloud screen starts the publisher form for result, and it does so
        // straight away.
        val form = shadowOf(screen("CloudResourceFragment")).nextStartedActivityForResult.intent
        assertEquals(EditPublisherFragment.TAG, form.getStringExtra(CommonActivity.TAG_NAME))
        // Without a profile the external_id preference stays unset, unlike in the upload test.
        assertEquals(null, "external_id".getString())
    }

    @Test
    fun uploadWhileLoggedOutIsRefused() {
        val (upload, _) = uploadScreenWithPicture()
        upload.findViewById<View>(R.id.ib_confirm).performClick()
        settle()
        // The literal text is compared here, not a string resource.
        assertEquals("need_login", ServerTesting.lastToast())
        assertFalse(upload.isFinishing)
        // The refusal happens before any upload request reaches the server.
        assertFalse(server.requestLog().any { it.startsWith("POST") })
    }
}
