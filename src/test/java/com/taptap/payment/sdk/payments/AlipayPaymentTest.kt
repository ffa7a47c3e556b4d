/*
 * Tests AlipayPayment.verifyResult without the purchase page: hostActivity attaches the payment to
 * a fragment in a bare FragmentActivity, and pay runs verifyResult through payThroughActivity,
 * playing AlipayActivity in between. Each result is what verifyResult threw. The second test calls
 * verifyResult directly with a raw result string and reads the exception's code and message.
 */
package com.taptap.payment.sdk.payments

import android.content.Intent
import android.net.Uri
import androidx.lifecycle.lifecycleScope
import app.payment.bean.OrderBase
import app.payment.bean.PaymentChannel
import bean.PAY_TYPES
import errors.PaymentErrorCode
import errors.PaymentException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AlipayPaymentTest {
    private val payment = AlipayPayment()
    /**
     * The payment is attached with the fragment's lifecycle scope as soon as the fragment
     * attaches.
     */
    private val host = hostActivity { payment.attach(it, it.lifecycleScope) }
    private val order = OrderBase().apply { id = "o1" }
    private val channel = PaymentChannel.DefaultChannel().apply { type = "alipay_cn" }
    /**
     * The url is only compared with the view intent that AlipayActivity starts; the test never
     * loads it.
     */
    private val content = PAY_TYPES.ALIPAY().apply { url = "http://127.0.0.1:1/alipay/pay?order_id=o1" }

    /** Pays through AlipayActivity, which comes back with [returned] (null: the user comes back by himself). */
    private fun pay(returned: String?) = payThroughActivity(host, { payment.verifyResult(order, content, channel) }) {
        assertEquals("o1", it.getStringExtra("order"))
        val controller = Robolectric.buildActivity(AlipayActivity::class.java, it).setup()
        val page = shadowOf(controller.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to content.url, page.action to page.dataString)
        // Pausing plays leaving for the browser; with returned null the activity only resumes, as
        // when the user comes back alone.
        controller.pause()
        returned?.let { url -> controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
        controller.resume().get()
    }

    @Test
    fun theReturnAddressEndsThePayment() {
        val returnUrl = AlipayPayment.getReturnUrl(host)
        assertEquals("com.taptap.payment://com.taptap.payment/alipay_cn/result", returnUrl)
        // Coming back with result=unpaid fails the payment, while coming back without the address
        // counts as a cancel.
        assertEquals(PaymentErrorCode.PAYMENT_FAILED, (pay("$returnUrl?result=unpaid") as PaymentException).code)
        assertEquals(PaymentErrorCode.PAYMENT_CANCEL, (pay(null) as PaymentException).code)
    }

    @Test
    fun aRawErrorFailsWithAlipaysMessage() {
        // Returns the PaymentException that verifyResult threw for raw; the cast fails the test if
        // nothing was thrown.
        fun fail(raw: String) = runCatching {
            runBlocking { payment.verifyResult(order, PAY_TYPES.ALIPAY().apply { this.raw = raw }, channel) }
        }.exceptionOrNull() as PaymentException
        val error = fail("""{"code":"40004","msg":"Business Failed","sub_code":"ACQ.CURRENCY_NOT_SUPPORT","sub_msg":"Currency not supported"}""")
        // With sub_msg present it becomes the message; without it, msg is used.
        assertEquals(PaymentErrorCode.PAYMENT_FAILED to "Currency not supported", error.code to error.message)
        assertEquals("Business Failed", fail("""{"code":"40004","msg":"Business Failed"}""").message)
    }
}
