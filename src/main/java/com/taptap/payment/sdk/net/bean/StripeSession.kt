package com.taptap.payment.sdk.net.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The card processor's session of an order: the key to confirm with and the payment's secret.
 */
@Serializable
@SerialName("com.taptap.payment.sdk.net.bean.STRIPE.SESSION")
open class StripeSession {
    @SerialName("publishable_key") var publishableKey: String? = null
    @SerialName("client_secret") var clientSecret: String? = null

    /**
     * The session of a payment with a saved card.
     */
    @Serializable
    @SerialName("com.taptap.payment.sdk.net.bean.STRIPE.SESSION.CARD")
    class Card : StripeSession()
}
