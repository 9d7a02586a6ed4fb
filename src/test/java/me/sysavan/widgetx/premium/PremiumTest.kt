/*
 * Robolectric tests of the premium flows against the stub server, each signed in through
 * ServerTesting. The premium screen runs in CommonActivity with PremiumFragment, whose plans load
 * on coroutines and are awaited before use. The pay-type and activation-code sheets are found by
 * searching every nested fragment manager. Tests check the server's request log and orders, the
 * pro state on the server and the device, and the fragment's premium group. The last test stores
 * an expired pro account while user info requests fail, and expects PlayService to clear it
 * locally and stop.
 */
package me.sysavan.widgetx.premium

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.preference.Preference
import app.account.AccountManager
import app.net.ApiManager
import app.widget3.UserDao
import com.google.android.material.bottomnavigation.BottomNavigationView
import me.sysavan.widgetx.MainActivity
import me.sysavan.widgetx.R
import me.sysavan.widgetx.net.ServerTesting
import me.sysavan.widgetx.net.ServerTesting.context
import me.sysavan.widgetx.net.ServerTesting.offMain
import me.sysavan.widgetx.net.ServerTesting.settle
import me.sysavan.widgetx.service.service.PlayService
import me.sysavan.widgetx.ui.account.AccountPreferencesFragment
import me.sysavan.widgetx.ui.account.premium.ActivationCodeFragment
import me.sysavan.widgetx.ui.account.premium.PayTypeFragment
import me.sysavan.widgetx.ui.account.premium.PremiumFragment
import me.sysavan.widgetx.ui.common.CommonActivity
import me.sysavan.widgetx.ui.common.QrActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.server.StubServer
import java.util.concurrent.TimeUnit

/** Premium: plans and pay types from the account tab, the QR screen's paid check, the activation code, expiry. */
@RunWith(RobolectricTestRunner::class)
class PremiumTest {
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = ServerTesting.server()
    }

    /**
     * Depth first over every fragment and its children, so sheets and fragments hosted inside
     * other fragments are found too.
     */
    private fun all(fm: FragmentManager): List<Fragment> = fm.fragments.flatMap { listOf(it) + all(it.childFragmentManager) }

    private inline fun <reified T : Fragment> FragmentActivity.find(): T =
        all(supportFragmentManager).filterIsInstance<T>().first()

    private fun openPremium(): Pair<CommonActivity, PremiumFragment> {
        val screen = Robolectric.buildActivity(CommonActivity::class.java,
            Intent(context, CommonActivity::class.java).putExtra("tag_name", "PremiumFragment")).setup().get()
        val premium = screen.find<PremiumFragment>()
        waitForPrices(premium)
        return screen to premium
    }

    /** The premium state comes on coroutines (app.pay.PayManager): wait until the plans show. */
    private fun waitForPrices(premium: PremiumFragment) = ServerTesting.waitFor("the plans") {
        // The month button's text is empty until the plans arrive.
        premium.requireView().findViewById<Button>(R.id.btn_month).text.isNotEmpty()
    }

    /**
     * Counts the premium-state requests so far; the first test waits for the second one after
     * paying.
     */
    private fun priceChecks() = server.requestLog().count { it == "GET api/p/pr" }

    private fun PremiumFragment.shows(id: Int): Boolean = requireView().findViewById<View>(id).visibility == View.VISIBLE

    private fun isProOnServer(token: String) = server.userInfo(token)!!.contains("\"proType\":true")

    @Test
    fun choosingMonthlyWithAPayTypeMakesAnUnpaidOrderAndPremiumStaysOff() {
        val token = ServerTesting.signIn(server, "buyer")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.menu_item_account
        settle()
        main.find<AccountPreferencesFragment>().findPreference<Preference>("pref_pro")!!.performClick()
        val screen = Robolectric.buildActivity(CommonActivity::class.java, shadowOf(main).nextStartedActivityForResult.intent).setup().get()
        val premium = screen.find<PremiumFragment>()
        waitForPrices(premium)
        val month = premium.requireView().findViewById<Button>(R.id.btn_month)
        // The label is the formatted price with the month string, here 6.0.
        assertEquals(context.getString(R.string.pay_for_xx_xx, 6.0f, context.getString(R.string.month)), month.text.toString())
        assertFalse(premium.shows(R.id.group_premium))

        month.performClick()
        settle()
        // Choosing a plan opens PayTypeFragment, and its first button is the one tapped.
        val payTypes = screen.find<PayTypeFragment>().requireView().findViewById<ViewGroup>(R.id.layout_pay_type)
        assertEquals(context.getString(R.string.pay_type_alipay), (payTypes.getChildAt(0) as Button).text.toString())
        payTypes.getChildAt(0).performClick()
        settle()
        // Alipay answers "not paid"; the screen then checks the premium state again
        ServerTesting.waitFor("the state after paying") { priceChecks() == 2 }
        settle()

        // The order request carries the price and pay type from the taps; exactly one order
        // exists, and premium stays off on the server and the device.
        assertTrue(server.requestLog().contains("GET api/o/p/6.0/alipay_native/31/0"))
        assertEquals(1, server.orderIds().size)
        assertFalse(premium.shows(R.id.group_premium))
        assertFalse(isProOnServer(token))
        assertFalse(AccountManager.currentUserInfo()!!.isPro)
    }

    @Test
    fun orderMarkedPaidTurnsPremiumOnOnlyAfterTheQrScreensCheck() {
        val token = ServerTesting.signIn(server, "payer")
        val (screen, premium) = openPremium()
        // The order is created off the main thread, and startPurchase opens QrActivity for a
        // result with it, skipping the pay-type sheet.
        val order = offMain { ApiManager.createVipOrder(6f, "alipay_web", 31)!! }
        premium.startPurchase(order, "alipay_web")
        val request = shadowOf(screen).nextStartedActivityForResult.intent
        val qrController = Robolectric.buildActivity(QrActivity::class.java, request).setup()
        val qr = qrController.get()
        settle()
        // the pay page sends the user to the Alipay app; coming back starts the paid check
        val web = qr.findViewById<WebView>(R.id.web_view)
        // The page's redirect to the pay app's URL scheme is fed to the WebViewClient; the screen
        // must start an ACTION_VIEW intent for it.
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, object : WebResourceRequest {
            override fun getUrl() = Uri.parse("alipays://platformapi/startapp?orderId=" + order.orderId)
            override fun isForMainFrame() = true
            override fun isRedirect() = true
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        assertEquals(Intent.ACTION_VIEW, shadowOf(qr).nextStartedActivity.action)
        // Pausing and resuming stands for the return from the pay app, which starts the paid
        // check; 5 s of looper time lets it poll.
        qrController.pause().resume()
        settle()
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        settle()
        // While unpaid there are two checks, the screen stays open and the user is not pro.
        assertEquals(2, server.requestLog().count { it == "GET api/o/paid/${order.orderId}" })
        assertFalse(qr.isFinishing)
        assertFalse(isProOnServer(token))

        // Once the server marks the order paid, the next poll finishes the screen with RESULT_OK
        // and a success toast.
        server.markPaid(order.orderId)
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        settle()
        assertTrue(qr.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(qr).resultCode)
        assertEquals(context.getString(R.string.pay_successful), ServerTesting.lastToast())

        // The result is handed back by the test, after which the premium screen must show the
        // premium group.
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, null)
        ServerTesting.waitFor("premium on the screen") { premium.shows(R.id.group_premium) }
        settle()
        assertTrue(AccountManager.currentUserInfo()!!.isPro)
    }

    @Test
    fun wrongActivationCodeIsRefusedAndARealOneGivesPremium() {
        ServerTesting.signIn(server, "coder")
        server.addActivationCode("GIFT-2024", 30)
        val (screen, premium) = openPremium()
        premium.requireView().findViewById<View>(R.id.btn_activation_code).performClick()
        settle()
        val sheet = screen.find<ActivationCodeFragment>()
        val code = sheet.requireView().findViewById<EditText>(R.id.tiet_code)

        // Only the code added above is accepted; this one gets the raw "activation_code_invalid"
        // text as its toast, and the sheet stays open.
        code.setText("GIFT-0000")
        sheet.requireView().findViewById<View>(R.id.btn_confirm).performClick()
        settle()
        assertEquals("activation_code_invalid", ServerTesting.lastToast())
        assertTrue(sheet.isAdded)
        assertFalse(premium.shows(R.id.group_premium))

        code.setText("GIFT-2024")
        sheet.requireView().findViewById<View>(R.id.btn_confirm).performClick()
        settle()
        // A valid code closes the sheet, and the screen's result is set to RESULT_OK once premium
        // shows.
        assertFalse(sheet.isAdded)
        ServerTesting.waitFor("premium on the screen") { premium.shows(R.id.group_premium) }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
    }

    @Test
    fun playServiceTurnsAnExpiredPremiumOffEvenWithoutTheServer() {
        ServerTesting.signIn(server, "lapsed")
        // The stored user is marked pro with an expiry one minute in the past.
        val stale = AccountManager.currentUserInfo()!!.copy(proType = true, expireTime = System.currentTimeMillis() - 60_000)
        offMain { AccountManager.saveUserInfo(stale) }
        // A 503 on user info keeps the server from refreshing the account, so only the local
        // expiry can turn premium off.
        server.failRequestsWithStatus("api/user/userInfo", 503)

        val service = Robolectric.buildService(PlayService::class.java,
            Intent(context, PlayService::class.java).putExtra("extra_action", 1)).create().startCommand(0, 1).get()
        settle()
        // The database row and AccountManager's current user must both show pro off, and the
        // service must have stopped itself.
        val stored = offMain { UserDao().getUserByUniqueId(stale.uniqueId!!, context)!! }
        assertFalse(stored.proType)
        assertFalse(AccountManager.currentUserInfo()!!.proType)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
