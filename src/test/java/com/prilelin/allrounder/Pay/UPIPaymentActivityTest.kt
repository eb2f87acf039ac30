/*
 * Checks the UPI payment screen under Robolectric against a local AppServer. Each test opens the
 * screen with plan extras, feeds the UPI app's reply through receiveResult and waits until the
 * screen finishes. It then inspects the toast, the FinishActivity intent and the stored
 * preference. JUnit makes a new instance per test, so each test gets its own server, free port and
 * empty payment record.
 */
package com.prilelin.allrounder.Pay

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.widget.TextView
import com.prilelin.allrounder.R
import com.prilelin.allrounder.api.Webservices
import com.prilelin.allrounder.ui.activities.FinishActivity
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import server.AppServer

@RunWith(RobolectricTestRunner::class)
class UPIPaymentActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("com.prilelin.allrounder", Context.MODE_PRIVATE)
    private val extras = Intent().putExtra("name", "Gold").putExtra("price", "99.00").putExtra("plan", 2)
            .putExtra("upi_id", "shop@upi").putExtra("user_id", "42")
    /**
     * Port 0 lets the system pick a free port, which the port property reports.
     */
    private val server = AppServer(0)
    private val serverUrl = "http://127.0.0.1:${server.port}/"

    @Before
    fun pointAtServer() {
        // getClient reads BASE_URL each time, so a test may repoint it before the screen sends its
        // request.
        Webservices.BASE_URL = serverUrl
    }

    @After
    fun stopServer() = server.stop()

    /**
     * The default argument makes the chooser resolvable. Passing plain extras, as the refusal test
     * does, leaves it unresolvable.
     */
    private fun open(intent: Intent = extras.resolvingChooser()) =
            Robolectric.buildActivity(UPIPaymentActivity::class.java, intent).setup().get()

    /** The UPI app answers; then the screen's work runs on the main thread until it closes. */
    private fun answer(response: String?, resultCode: Int = Activity.RESULT_OK): UPIPaymentActivity {
        val activity = open()
        // Replies to the request the screen started; a null response sends no data intent, as
        // happens on cancel.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, resultCode,
                response?.let { Intent().putExtra("response", it) })
        // This runs up to 100 rounds of a 50 ms sleep and a looper idle, about 5 s in all.
        // Sleeping lets the background call reach the server, and idling runs the callback posted
        // to the main looper.
        repeat(100) {
            if (!activity.isFinishing) {
                Thread.sleep(50)
                shadowOf(Looper.getMainLooper()).idle()
            }
        }
        assertTrue(activity.isFinishing)
        return activity
    }

    @Test
    fun opensUpiAppWithPaymentRequest() {
        val request = shadowOf(open()).nextStartedActivityForResult
        assertEquals(200, request.requestCode)
        assertEquals(Intent.ACTION_CHOOSER, request.intent.action)
        val uri = request.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.data!!
        assertEquals("shop@upi", uri.getQueryParameter("pa"))
        assertEquals("99.00", uri.getQueryParameter("am"))
        assertEquals("Pay for Gold subscription", uri.getQueryParameter("tn"))
        assertEquals("2558458442", uri.getQueryParameter("tr"))
    }

    @Test
    fun refusesWithoutNameOrUpiApp() {
        // No chooser resolver is registered here, so the screen finds no UPI app and starts
        // nothing.
        assertNull(shadowOf(open(extras)).nextStartedActivityForResult)
        assertEquals("No UPI app found, please install one to continue", ShadowToast.getTextOfLatestToast())
        // Copying into a new Intent drops the name while keeping the shared extras intact.
        assertNull(shadowOf(open(Intent(extras).apply { removeExtra("name") })).nextStartedActivityForResult)
        assertEquals("Something went wrong... Try again after sometime!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun closesOnUnpaidAnswers() {
        answer(null, Activity.RESULT_CANCELED)
        assertEquals("Payment cancelled by user.", ShadowToast.getTextOfLatestToast())
        answer("txnId=T1&Status=FAILURE")
        assertEquals("Transaction failed.Please try again", ShadowToast.getTextOfLatestToast())
        // With no active network, even a SUCCESS answer is turned away with the connection toast.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        answer("txnId=T2&Status=SUCCESS&ApprovalRefNo=R2")
        assertEquals("Internet connection is not available. Please check and try again",
                ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun confirmsPaidPaymentWithServer() {
        // ApprovalRefNo R3 is sent as the reference, so the server's message, used as the title,
        // names it.
        var finish = shadowOf(answer("txnId=T3&Status=SUCCESS&ApprovalRefNo=R3")).nextStartedActivity
        assertEquals(FinishActivity::class.java.name, finish.component!!.className)
        assertTrue(finish.getStringExtra("title")!!.contains("payment R3"))
        assertEquals("TRUE", finish.getStringExtra("NEW_SUBSCRIBE_ENABLED"))
        assertEquals("TRUE", prefs.getString("NEW_SUBSCRIBE_ENABLED", null))
        // A lowercase status still counts as paid, and with no ApprovalRefNo the txnId T4 serves
        // as the reference.
        finish = shadowOf(answer("txnId=T4&Status=success")).nextStartedActivity
        assertTrue(finish.getStringExtra("title")!!.contains("payment T4"))
    }

    @Test
    fun showsServerRefusal() {
        // Records R5 synchronously first, so the screen's own request for R5 gets the 409 answer.
        Webservices.getClient().PayGPayment(42, 2, "R5", "UPI").execute()
        val finish = shadowOf(answer("txnId=T5&Status=SUCCESS&ApprovalRefNo=R5")).nextStartedActivity
        assertEquals("Payment R5 is already recorded", finish.getStringExtra("title"))
        assertNull(finish.getStringExtra("NEW_SUBSCRIBE_ENABLED"))
        assertNull(prefs.getString("NEW_SUBSCRIBE_ENABLED", null))
    }

    @Test
    fun closesOnServerErrors() {
        // No server context matches this path, so the call gets an HTTP error instead of an
        // ApiResponse.
        Webservices.BASE_URL = serverUrl + "none/"
        answer("txnId=T6&Status=SUCCESS")
        assertEquals(app.getString(R.string.operation_canceller), ShadowToast.getTextOfLatestToast())
        // A stopped server refuses the connection, and the toast carries the failure text naming
        // host and port.
        server.stop()
        Webservices.BASE_URL = serverUrl
        answer("txnId=T7&Status=SUCCESS")
        assertTrue(ShadowToast.getTextOfLatestToast().contains("127.0.0.1:${server.port}"))
    }

    @Test
    fun finishShowsTitle() {
        val finish = Robolectric.buildActivity(FinishActivity::class.java, Intent().putExtra("title", "Plan 2")).setup()
        assertEquals("Plan 2", finish.get().findViewById<TextView>(R.id.title)!!.text)
    }

    @Test
    fun tellsWhetherNetworkIsUp() {
        assertTrue(UPIPaymentActivity.isConnectionAvailable(app))
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        assertFalse(UPIPaymentActivity.isConnectionAvailable(app))
    }
}
