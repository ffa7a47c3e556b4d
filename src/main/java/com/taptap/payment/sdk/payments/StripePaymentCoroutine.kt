/*
 * Launches the Stripe payment screen through the launcher and suspends until errorChannel yields.
 * It throws a received error, and a null returns normally.
 */
package com.taptap.payment.sdk.payments

import com.taptap.payment.sdk.net.bean.StripeSession
import com.stripe.android.model.ConfirmPaymentIntentParams

internal suspend fun StripePayment<*>.stripePay(
    params: ConfirmPaymentIntentParams,
    token: StripeSession
) {
    // 清空之前残留的错误
    while (errorChannel.tryReceive().getOrNull() != null) {
    }
    val launcher = this.resultLauncher
    val stripeIntent = this.intent
    with(stripeIntent) {
        putExtra("params", params)
        putExtra("token", token.publishableKey)
        putExtra("launch", true)
        launcher.launch(this)
    }
    errorChannel.receive()?.let { throw it }
}
