/*
 * Tests BraintreeActivity and BraintreeWebActivity against TestHost's server, each on an order
 * created for coins_100. errorOf waits for an activity to finish and reads the PaymentException it
 * put into its result, null meaning paid. One test declines the PayPal nonce and checks the
 * message shown; the other hands the web view the return address and checks the result before and
 * after the order is marked paid.
 */
package com.taptap.payment.sdk.payments

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import android.webkit.WebView
import com.taptap.payment.R
import errors.PaymentErrorCode
import errors.PaymentException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.TestHost

@RunWith(RobolectricTestRunner::class)
class BraintreePaymentTest {
    @get:Rule val host = TestHost()
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Success and failure both end with RESULT_OK; only the "error" extra tells them apart.
     */
    private fun errorOf(activity: Activity): PaymentException? {
        until { if (activity.isFinishing) true else null }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        return shadowOf(activity).resultIntent.getSerializableExtra("error") as PaymentException?
    }

    @Test
    fun aDeclinedNonceFailsWithItsMessage() {
        val (orderId, _) = host.createOrder("coins_100")
        fun confirm(): PaymentException? {
            // The token comes from the server for this order, and "launch" is set to true.
            val intent = Intent(context, BraintreeActivity::class.java).putExtra("order", orderId)
                .putExtra("token", host.payPalToken(orderId)).putExtra("launch", true)
            return errorOf(payPal(intent, approve = true))
        }
        // The server declines the nonce with code 2001, which is expected to give the
        // paypal_insufficient_funds message.
        host.server.declineBraintree(2001)
        val declined = confirm()!!
        assertEquals(PaymentErrorCode.PAYMENT_FAILED to context.getString(R.string.paypal_insufficient_funds), declined.code to declined.message)
    }

    @Test
    fun theWebReturnIsPostedAndEndsTheActivity() {
        val (orderId, _) = host.createOrder("coins_100")
        fun returnFromWeb(): PaymentException? {
            val intent = Intent(context, BraintreeWebActivity::class.java).putExtra("order", orderId).putExtra("url", "${host.base}paypal")
            val activity = Robolectric.buildActivity(BraintreeWebActivity::class.java, intent).setup().get()
            // Searches the view tree depth-first for the first WebView.
            fun View.web(): WebView? = this as? WebView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.web() }
            val web = activity.window.decorView.web()!!
            assertEquals("${host.base}paypal", shadowOf(web).lastLoadedUrl)
            @Suppress("DEPRECATION")
            assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, BraintreeWebActivity.getReturnUrl(activity) + "?token=t1&PayerID=p1"))
            return errorOf(activity)
        }
        // Before the order is paid, the return fails with the order_unpaid message.
        val unpaid = returnFromWeb()!!
        assertEquals(PaymentErrorCode.PAYMENT_FAILED to context.getString(R.string.order_unpaid), unpaid.code to unpaid.message)
        host.server.markPaid(orderId)
        // Once the order is marked paid, the same return gives no error.
        assertNull(returnFromWeb())
    }
}
