package com.taptap.payment.sdk.payments

import android.os.Looper
import androidx.lifecycle.lifecycleScope
import app.payment.bean.OrderBase
import app.payment.bean.PaymentChannel
import bean.PAY_TYPES
import errors.PaymentErrorCode
import errors.PaymentException
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BraintreePaymentTest {
    private val payment = BraintreePayment()
    private val host = hostActivity { payment.attach(it, it.lifecycleScope) }
    private val order = OrderBase().apply { id = "o1" }
    private val channel = PaymentChannel.DefaultChannel().apply { type = "paypal" }

    @Test
    fun comingBackFromPayPalWithoutANonceCancels() {
        val error = payThroughActivity(host, { payment.verifyResult(order, PAY_TYPES.BRAINTREE().apply { token = "client_token" }, channel) }) {
            assertEquals("o1" to "client_token", it.getStringExtra("order") to it.getStringExtra("token"))
            assertTrue(it.getBooleanExtra("launch", false))
            val controller = Robolectric.buildActivity(BraintreeActivity::class.java, it).setup()
            controller.pause().resume()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            controller.get().also { a -> assertTrue(a.isFinishing) }
        }
        assertEquals(PaymentErrorCode.PAYMENT_CANCEL, (error as PaymentException).code)
    }
}
