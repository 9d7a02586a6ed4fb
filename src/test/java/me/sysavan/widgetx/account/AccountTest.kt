/*
 * Drives the account screens end to end under Robolectric against a StubServer. Each test taps
 * through real activities and fragments, waits with settle or waitFor for the app's requests to
 * finish, and then checks both the views and the server's stored data. A screen opened for a
 * result is built by hand from the intent the previous screen asked for. Its result is then fed
 * back to MainActivity with receiveResult, so the Account tab refreshes as it does in the app.
 * Whether a user is logged in is checked directly on AccountManager.
 */
package me.sysavan.widgetx.account

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import app.account.AccountManager
import app.prefs.getString
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.textfield.TextInputLayout
import me.sysavan.widgetx.MainActivity
import me.sysavan.widgetx.R
import me.sysavan.widgetx.net.ServerTesting
import me.sysavan.widgetx.net.ServerTesting.context
import me.sysavan.widgetx.net.ServerTesting.settle
import me.sysavan.widgetx.ui.account.AccountFragment
import me.sysavan.widgetx.ui.account.login.LoginActivity
import me.sysavan.widgetx.ui.account.login.LoginContainerFragment
import me.sysavan.widgetx.ui.account.login.LoginNormalFragment
import me.sysavan.widgetx.ui.account.login.LoginSmsFragment
import me.sysavan.widgetx.ui.account.login.RegisterNormalFragment
import me.sysavan.widgetx.ui.account.userinfo.ChangeNicknameDialog
import me.sysavan.widgetx.ui.account.userinfo.ChangePasswordDialog
import me.sysavan.widgetx.ui.account.userinfo.DeleteAccountDialogFragment
import me.sysavan.widgetx.ui.common.CommonActivity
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
import stubs.server.StubServer
import java.io.File

/** Register, log in (password, SMS, WeChat), the profile screen and deleting the account. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * A fresh server for each test, made in setUp. Tests create users and read stored data back
     * through it.
     */
    private lateinit var server: StubServer
    private lateinit var main: MainActivity
    private lateinit var account: AccountFragment

    @Before
    fun setUp() {
        server = ServerTesting.server()
    }

    /**
     * Collects fragments depth first, each fragment before its children, so child fragments at any
     * depth are found too.
     */
    private fun all(fm: FragmentManager): List<Fragment> = fm.fragments.flatMap { listOf(it) + all(it.childFragmentManager) }

    /**
     * Returns the first fragment of type T in that order and throws when none is attached.
     */
    private inline fun <reified T : Fragment> FragmentActivity.find(): T =
        all(supportFragmentManager).filterIsInstance<T>().first()

    private fun <T : View> Fragment.view(id: Int): T = requireView().findViewById(id)

    /**
     * A dialog fragment's views live in its dialog, so they are looked up there rather than in
     * requireView.
     */
    private fun <T : View> DialogFragment.view(id: Int): T = requireDialog().findViewById(id)

    /** MainActivity with the Account tab chosen. */
    private fun openAccountTab() {
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        // Setting the selected item runs the same navigation listener a tap would. settle then
        // lets the account fragment attach before it is looked up.
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.menu_item_account
        settle()
        account = main.find()
    }

    private fun nicknameOnTab() = account.view<TextView>(R.id.tv_nickname).text.toString()

    /** Taps the account header and starts the screen it asks for; returns the request and that screen. */
    private fun <A : Activity> tapAccountHeader(cls: Class<A>): Pair<Intent, A> {
        account.view<View>(R.id.layout_account).performClick()
        // The header starts its screen for a result. The test reads that request from the shadow
        // and checks its target before building the screen itself.
        val request = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(cls.name, request.component!!.className)
        val screen = Robolectric.buildActivity(cls, request).setup().get()
        settle()
        return request to screen
    }

    private fun returnToAccountTab(request: Intent, screen: Activity) {
        assertTrue(screen.isFinishing)
        // Only the screen's result code is handed back, with no data.
        shadowOf(main).receiveResult(request, shadowOf(screen).resultCode, null)
        settle()
    }

    private fun type(root: Fragment, id: Int, text: String) = root.view<EditText>(id).setText(text)

    @Test
    fun registerThenLogInAgainShowsTheUserOnTheAccountTab() {
        openAccountTab()
        // While logged out, the tab shows the login prompt in place of a nickname.
        assertEquals(context.getString(R.string.click_and_login), nicknameOnTab())

        val (request, login) = tapAccountHeader(LoginActivity::class.java)
        val register = login.find<RegisterNormalFragment>()
        type(register, R.id.et_username, "newcomer")
        type(register, R.id.et_password, "secret123")
        type(register, R.id.et_confirm_password, "secret123")
        // Registering signs the user in and ends the login screen with RESULT_OK.
        register.view<View>(R.id.btn_confirm).performClick()
        settle()
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        returnToAccountTab(request, login)
        assertEquals("newcomer", nicknameOnTab())

        // log out on the profile screen, log in with the password
        val (infoRequest, info) = tapAccountHeader(CommonActivity::class.java)
        info.findViewById<View>(R.id.b).performClick()
        returnToAccountTab(infoRequest, info)
        assertEquals(context.getString(R.string.click_and_login), nicknameOnTab())

        val (again, login2) = tapAccountHeader(LoginActivity::class.java)
        // The password form is reached through btn_change_mode before LoginNormalFragment is
        // looked up.
        login2.findViewById<View>(R.id.btn_change_mode).performClick()
        val normal = login2.find<LoginNormalFragment>()
        type(normal, R.id.et_username, "newcomer")
        type(normal, R.id.et_password, "secret123")
        normal.view<View>(R.id.btn_confirm).performClick()
        settle()
        returnToAccountTab(again, login2)
        assertEquals("newcomer", nicknameOnTab())
        assertTrue(AccountManager.isLoggedIn)
    }

    @Test
    fun refusedSignInsShowTheAppsMessagesAndKeepTheUserLoggedOut() {
        // The user exists, so the later correct password is refused only because the answer
        // carries no token.
        server.createUser("member", "secret123")
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        settle()
        login.findViewById<View>(R.id.btn_change_mode).performClick()
        val normal = login.find<LoginNormalFragment>()

        // an empty password is refused before any request
        type(normal, R.id.et_username, "member")
        normal.view<View>(R.id.btn_confirm).performClick()
        // No settle is needed here: the empty password is caught in the click itself, so the error
        // is set at once and no request is logged.
        assertEquals(context.getString(R.string.invalid_password), normal.view<EditText>(R.id.et_password).error.toString())
        // a wrong password: the server's answer is shown
        type(normal, R.id.et_password, "wrong-one")
        normal.view<View>(R.id.btn_confirm).performClick()
        settle()
        assertEquals("username_or_password_error", ServerTesting.lastToast())
        // a login answered without a token is an error, not a success
        server.answerWithoutData("api/login/normal")
        type(normal, R.id.et_password, "secret123")
        normal.view<View>(R.id.btn_confirm).performClick()
        settle()
        assertEquals(context.getString(R.string.unknown_error), ServerTesting.lastToast())
        // WeChat is not on this device
        normal.view<View>(R.id.btn_wechat).performClick()
        assertEquals(context.getString(R.string.wechat_not_found), ServerTesting.lastToast())

        assertFalse(login.isFinishing)
        assertFalse(AccountManager.isLoggedIn)
        // Exactly two login requests reach the server: the empty password and the WeChat tap send
        // none.
        assertEquals(listOf("POST api/login/normal", "POST api/login/normal"), server.requestLog().filter { it.contains("login") })
    }

    @Test
    fun smsLoginThenNicknameAndPasswordChangesReachTheServerAndTheScreen() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        settle()
        // The SMS page is opened directly on the container rather than by a tap.
        login.find<LoginContainerFragment>().showSmsPage()
        val sms = login.find<LoginSmsFragment>()
        type(sms, R.id.e, "13800001234")
        sms.view<View>(R.id.c).performClick()
        settle()
        // The code is read back from the server for the number it was sent to.
        type(sms, R.id.d, server.smsCode("13800001234"))
        sms.view<View>(R.id.a).performClick()
        settle()
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        // The token stored by the sign-in is later used to read the user's record on the server.
        val token = "user_token".getString()!!

        openAccountTab()
        val (request, info) = tapAccountHeader(CommonActivity::class.java)
        info.findViewById<View>(R.id.e).performClick()
        settle()
        val nickname = info.find<ChangeNicknameDialog>()
        nickname.view<EditText>(R.id.et_nickname).setText("listener")
        nickname.view<View>(R.id.btn_confirm).performClick()
        settle()
        assertEquals("listener", info.findViewById<TextView>(R.id.j).text.toString())
        // The server record is checked as raw JSON text for the new nickname.
        assertTrue(server.userInfo(token)!!.contains("\"nickname\":\"listener\""))

        // an SMS account has no password yet: it sets one without the current one
        info.findViewById<View>(R.id.f).performClick()
        settle()
        val password = info.find<ChangePasswordDialog>()
        password.view<EditText>(R.id.et_new_password).setText("fresh-pass")
        password.view<EditText>(R.id.et_confirm_password).setText("fresh-pass")
        password.view<View>(R.id.btn_confirm).performClick()
        settle()
        assertEquals(context.getString(R.string.click_and_change), info.findViewById<TextView>(R.id.k).text.toString())
        assertTrue(server.userInfo(token)!!.contains("\"password\":true"))

        // The profile screen is finished by hand so that the finishing check in returnToAccountTab
        // holds.
        info.finish()
        returnToAccountTab(request, info)
        assertEquals("listener", nicknameOnTab())
    }

    @Test
    fun deletingTheAccountLogsOut() {
        val token = ServerTesting.signIn(server, "leaving", "secret123")
        openAccountTab()
        val (request, info) = tapAccountHeader(CommonActivity::class.java)
        info.findViewById<View>(R.id.a).performClick()
        settle()
        val dialog = info.find<DeleteAccountDialogFragment>()
        assertEquals(context.getString(R.string.confirm_password), dialog.view<TextView>(R.id.tv_tip).text.toString())

        // the dialog asks the server on a coroutine
        dialog.view<EditText>(R.id.et_password).setText("not-mine")
        dialog.view<View>(R.id.btn_confirm).performClick()
        // The error appearing on the password field marks the server's answer.
        ServerTesting.waitFor("the answer") { dialog.view<TextInputLayout>(R.id.til_password).error != null }
        assertEquals("password_error", dialog.view<TextInputLayout>(R.id.til_password).error.toString())
        assertTrue(AccountManager.isLoggedIn)

        dialog.view<EditText>(R.id.et_password).setText("secret123")
        dialog.view<View>(R.id.btn_confirm).performClick()
        ServerTesting.waitFor("the deletion") { info.isFinishing }
        // After deletion the server has no record for the token, and the app is logged out.
        assertNull(server.userInfo(token))
        assertFalse(AccountManager.isLoggedIn)
        returnToAccountTab(request, info)
        assertEquals(context.getString(R.string.click_and_login), nicknameOnTab())
    }

    @Test
    fun avatarPickedOnTheProfileIsStoredOnTheServer() {
        val token = ServerTesting.signIn(server, "pictured")
        // Storage permissions are granted up front, so the avatar tap goes straight to the picker.
        shadowOf(context as Application).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        openAccountTab()
        val (_, info) = tapAccountHeader(CommonActivity::class.java)
        info.findViewById<View>(R.id.d).performClick()
        val pick = shadowOf(info).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)

        val picture = File(context.cacheDir, "me.png")
        picture.outputStream().use {
            // A 40 by 40 red PNG in the cache directory is returned to the profile screen as the
            // picked file Uri.
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        shadowOf(info).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        settle(30)
        // The avatar is stored under the user's uniqueId: the user record names it, and the server
        // holds a non-empty file under that id.
        val uniqueId = AccountManager.currentUserInfo()!!.uniqueId!!
        assertTrue(server.userInfo(token)!!.contains("\"avatar\":\"$uniqueId\""))
        assertTrue(server.file("avatars", uniqueId)!!.isNotEmpty())
    }
}
