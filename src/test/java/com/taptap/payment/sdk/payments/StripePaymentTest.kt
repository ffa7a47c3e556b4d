package com.taptap.payment.sdk.payments

import android.app.Activity
import android.content.Intent
import android.os.Looper
import app.payment.bean.OrderBase
import app.payment.bean.PaymentChannel
import com.stripe.android.core.exception.APIConnectionException
import com.stripe.android.core.exception.APIException
import com.stripe.android.core.exception.RateLimitException
import com.stripe.android.exception.CardException
import com.stripe.android.model.CardParams
import com.stripe.android.model.ConfirmPaymentIntentParams
import com.stripe.android.payments.paymentlauncher.PaymentLauncher
import com.stripe.android.payments.paymentlauncher.PaymentResult
import com.taptap.payment.R
import com.taptap.payment.sdk.net.bean.StripeSession
import errors.PaymentErrorCode
import errors.PaymentException
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StripePaymentTest {
    private val context = RuntimeEnvironment.getApplication()
    private val order = OrderBase().apply { id = "o1" }

    private fun confirm(intent: Intent): Activity = // a copy: StripeActivity removes "launch" from its intent
        Robolectric.buildActivity(StripeActivity::class.java, Intent(intent)).setup().get().also {
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(it.isFinishing)
        }

    private fun errorOf(activity: Activity) = shadowOf(activity).resultIntent.getSerializableExtra("error") as PaymentException?

    @Test
    fun cardPaymentsConfirmWithTheSessionKey() {
        val newCard = StripePayment.NewPayment()
        val savedCard = StripePayment.CardPayment()
        val host = hostActivity { newCard.attach(it, it.lifecycleScope); savedCard.attach(it, it.lifecycleScope) }
        val session = StripeSession().apply { publishableKey = "pk_test_1"; clientSecret = "o1_secret" }
        val channel = PaymentChannel.StripeChannel().apply { cardParams = { CardParams("4242424242424242", 12, 2040, "123") } }

        PaymentLauncher.setNextResultForTest(PaymentResult.Completed)
        assertNull(payThroughActivity(host, { newCard.verifyResult(order, session, channel) }) {
            assertEquals("pk_test_1", it.getStringExtra("token"))
            assertTrue(it.getBooleanExtra("launch", false))
            confirm(it)
        })

        // the saved card pays with its payment method id; unpaid by default
        val cardChannel = Json.decodeFromString(PaymentChannel.serializer(),
            """{"type":"stripe_card","name":"Visa","params":{"payment_method_id":"pm_1"}}""")
        val cardSession = StripeSession.Card().apply { publishableKey = "pk_test_2"; clientSecret = "o1_secret" }
        val canceled = payThroughActivity(host, { savedCard.verifyResult(order, cardSession, cardChannel) }) {
            assertEquals("pm_1", (it.getParcelableExtra<ConfirmPaymentIntentParams>("params"))!!.paymentMethodId)
            assertEquals("pk_test_2", it.getStringExtra("token"))
            confirm(it)
        } as PaymentException
        assertEquals(PaymentErrorCode.PAYMENT_CANCEL, canceled.code)

        // an incomplete card form fails before anything is launched
        channel.cardParams = { null }
        val invalid = runCatching { runBlocking { newCard.verifyResult(order, session, channel) } }.exceptionOrNull() as PaymentException
        assertEquals(PaymentErrorCode.PAYMENT_FAILED to context.getString(R.string.purchase_input_card_invalid), invalid.code to invalid.message)
    }

    @Test
    fun eachConfirmationOutcomeEndsWithItsError() {
        val intent = Intent(context, StripeActivity::class.java).putExtra("token", "pk_test_1").putExtra("launch", true)
            .putExtra("params", ConfirmPaymentIntentParams.createWithPaymentMethodId("pm_1", "o1_secret"))
        val cases = listOf(
            PaymentResult.Canceled to (PaymentErrorCode.PAYMENT_CANCEL to ""),
            PaymentResult.Failed(CardException("Your card has insufficient funds.")) to (PaymentErrorCode.PAYMENT_FAILED to "Your card has insufficient funds."),
            PaymentResult.Failed(CardException()) to (PaymentErrorCode.PAYMENT_FAILED to context.getString(R.string.card_declined)),
            PaymentResult.Failed(APIConnectionException("timeout")) to (PaymentErrorCode.NETWORK_ERROR to context.getString(R.string.network_error)),
            PaymentResult.Failed(RateLimitException()) to (PaymentErrorCode.TOO_MANY_REQUEST to context.getString(R.string.too_many_requests)),
            PaymentResult.Failed(APIException()) to (PaymentErrorCode.PAYMENT_FAILED to context.getString(R.string.payment_processing_error)),
            PaymentResult.Failed(IllegalStateException("?")) to (PaymentErrorCode.INTERNAL_SERVER_ERROR to context.getString(R.string.internal_error)),
        )
        for ((outcome, expected) in cases) {
            PaymentLauncher.setNextResultForTest(outcome)
            val error = errorOf(confirm(intent))!!
            assertEquals(outcome.toString(), expected, error.code to error.message)
        }
        PaymentLauncher.setNextResultForTest(PaymentResult.Completed)
        assertNull(errorOf(confirm(intent)))

        // without the session key nothing is confirmed
        val noKey = errorOf(confirm(Intent(intent).apply { removeExtra("token") }))!!
        assertEquals(PaymentErrorCode.PAYMENT_CANCEL, noKey.code)
    }
}
