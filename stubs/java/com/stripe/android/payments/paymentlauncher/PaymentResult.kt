// Stand-in for the card processor's Android library (not served): the outcome of a confirmation, as
// StripeActivity.onPaymentResult tells it apart.
package com.stripe.android.payments.paymentlauncher

sealed class PaymentResult {
    object Completed : PaymentResult()
    object Canceled : PaymentResult()
    class Failed(val throwable: Throwable) : PaymentResult()
}
