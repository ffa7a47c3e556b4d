// Stand-in for the card processor's Android library (not served): the card entered in CardMultilineWidget,
// as PaymentChannel.StripeChannel.cardParams hands it to StripePayment.
package com.stripe.android.model

class CardParams(val number: String, val expMonth: Int, val expYear: Int, val cvc: String)
