/*
 * Builds the launch intent from system properties, skipping any that are unset, and opens the
 * screen through Robolectric. It replies only when the screen started a request, so a refused
 * launch prints just the toast. resolvingChooser, also used by the tests, makes the chooser intent
 * resolve.
 */
package com.prilelin.allrounder.Pay

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The start: opens the payment screen as the app's plan screen does, with the extras given as -D properties,
 *  answers as an unpaid UPI app and prints what happens. */
@RunWith(RobolectricTestRunner::class)
class UPIPaymentExample {

    @Test
    fun start() {
        val intent = Intent()
        for (key in listOf("name", "price", "upi_id", "user_id", "youtube_link")) {
            System.getProperty(key)?.let { intent.putExtra(key, it) }
        }
        // plan is passed as an Int, so a non-numeric property throws NumberFormatException.
        System.getProperty("plan")?.let { intent.putExtra("plan", it.toInt()) }
        val activity = Robolectric.buildActivity(UPIPaymentActivity::class.java, intent.resolvingChooser()).setup().get()
        // This is null when the screen started nothing, for example when the name property is
        // unset.
        val request = shadowOf(activity).nextStartedActivity
        if (request != null) {
            println("UPI request: " + request.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.data)
            // Stand-in for the UPI app: it always answers unpaid
            val response = "txnId=T${System.currentTimeMillis()}&Status=FAILURE"
            println("UPI answer: $response")
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().putExtra("response", response))
        }
        println("Toast: " + ShadowToast.getTextOfLatestToast())
        // Reports whether the screen is closing and the next activity it started after the
        // request, or null if none.
        println("Screen closed: ${activity.isFinishing}; opened: ${shadowOf(activity).nextStartedActivity}")
    }
}

/** Lets the device's "Pay with" chooser resolve, as it does on a device. */
fun Intent.resolvingChooser(): Intent {
    // Registers one resolver for the bare ACTION_CHOOSER intent in the shadow package manager. It
    // returns the receiver unchanged, so it chains onto an intent.
    shadowOf(RuntimeEnvironment.getApplication().packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_CHOOSER),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "android"; name = "Chooser" } })
    return this
}
