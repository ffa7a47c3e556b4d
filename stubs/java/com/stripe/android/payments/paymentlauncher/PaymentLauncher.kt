// Stand-in for the card processor's Android library (not served): PaymentLauncher, which confirms a payment
// intent and reports the outcome to the activity's callback, later, on the main thread. Nothing is charged
// here: the outcome is Canceled (not paid) unless a test has set the next one with setNextResultForTest.
package com.stripe.android.payments.paymentlauncher

import android.os.Handler
import androidx.activity.ComponentActivity
import com.stripe.android.model.ConfirmPaymentIntentParams

class PaymentLauncher private constructor(
    private val handler: Handler,
    private val callback: PaymentResultCallback
) {

    fun interface PaymentResultCallback {
        fun onPaymentResult(paymentResult: PaymentResult)
    }

    fun confirm(params: ConfirmPaymentIntentParams) {
        val result = nextResult
        nextResult = PaymentResult.Canceled
        handler.post { callback.onPaymentResult(result) }
    }

    companion object {
        @Volatile
        private var nextResult: PaymentResult = PaymentResult.Canceled

        /** Test hook: the outcome of the next confirm() (Completed, or Failed(throwable)); used once. */
        @JvmStatic
        fun setNextResultForTest(result: PaymentResult) {
            nextResult = result
        }

        @JvmStatic
        fun create(
            activity: ComponentActivity,
            publishableKey: String,
            stripeAccountId: String?,
            callback: PaymentResultCallback
        ) = PaymentLauncher(Handler(activity.mainLooper), callback)
    }
}
