// Stand-in for the card processor's Android library (not served): PaymentConfiguration, which keeps the
// publishable key the payment calls are made with. Only init(), as StripePayment calls it.
package com.stripe.android

import android.content.Context

object PaymentConfiguration {
    @JvmStatic
    fun init(context: Context, publishableKey: String) {
        context.getSharedPreferences("PaymentConfiguration", Context.MODE_PRIVATE).edit()
            .putString("key", publishableKey).apply()
    }
}
