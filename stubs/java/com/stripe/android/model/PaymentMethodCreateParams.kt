// Stand-in for the card processor's Android library (not served): the payment method to create from a new
// card. Only createCard(), as StripePayment calls it.
package com.stripe.android.model

class PaymentMethodCreateParams private constructor(val card: CardParams) {
    companion object {
        @JvmStatic
        fun createCard(card: CardParams) = PaymentMethodCreateParams(card)
    }
}
