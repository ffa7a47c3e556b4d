/*
 * Drives StripeActivity once per payment outcome and checks the error it returns in its result
 * intent. Before each `confirm`, the test calls `PaymentLauncher.setNextResultForTest` to choose
 * what the next launch delivers. `confirm` then builds and sets up the activity, runs its queued
 * main-thread work and requires it to be finishing. `errorOf` reads the result's "error" extra,
 * which is absent on success. The cases cover cancellation, card, connection, rate-limit, API and
 * unexpected failures, a completed payment, and an intent without its token.
 */
package com.taptap.payment.sdk.payments

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.stripe.android.core.exception.APIConnectionException
import com.stripe.android.core.exception.APIException
import com.stripe.android.core.exception.RateLimitException
import com.stripe.android.exception.CardException
import com.stripe.android.model.ConfirmPaymentIntentParams
import com.stripe.android.payments.paymentlauncher.PaymentLauncher
import com.stripe.android.payments.paymentlauncher.PaymentResult
import com.taptap.payment.R
import errors.PaymentErrorCode
import errors.PaymentException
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

    private fun confirm(intent: Intent): Activity = // a copy: StripeActivity removes "launch" from its intent
        Robolectric.buildActivity(StripeActivity::class.java, Intent(intent)).setup().get().also {
            // Idling the main looper runs the work the activity posted, so it has finished and set
            // its result before `isFinishing` is checked.
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(it.isFinishing)
        }

    /**
     * Yields null when the result carries no "error" extra, which is how success is told apart
     * below.
     */
    private fun errorOf(activity: Activity) = shadowOf(activity).resultIntent.getSerializableExtra("error") as PaymentException?

    @Test
    fun eachConfirmationOutcomeEndsWithItsError() {
        val intent = Intent(context, StripeActivity::class.java).putExtra("token", "pk_test_1").putExtra("launch", true)
            .putExtra("params", ConfirmPaymentIntentParams.createWithPaymentMethodId("pm_1", "o1_secret"))
        // Each outcome pairs with the expected code and message. A card error with its own message
        // keeps it, one without falls back to `card_declined`, and `Canceled` carries an empty
        // message.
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
            // The outcome's `toString` labels the assertion, so a failure names the case that
            // broke.
            assertEquals(outcome.toString(), expected, error.code to error.message)
        }
        PaymentLauncher.setNextResultForTest(PaymentResult.Completed)
        // A completed payment leaves no error extra at all.
        assertNull(errorOf(confirm(intent)))

        // without the session key nothing is confirmed
        val noKey = errorOf(confirm(Intent(intent).apply { removeExtra("token") }))!!
        // The code is `PAYMENT_CANCEL` even though the launcher was last set to `Completed`.
        assertEquals(PaymentErrorCode.PAYMENT_CANCEL, noKey.code)
    }
}
