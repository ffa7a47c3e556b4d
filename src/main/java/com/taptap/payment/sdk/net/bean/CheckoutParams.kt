/*
 * Request body for creating an order for an item. Amounts are whole numbers in minor units,
 * encoded by BigDecimalSerializer, plus a generic pass-through payload.
 */
package com.taptap.payment.sdk.net.bean

import app.payment.serializer.BigDecimalSerializer
import java.math.BigDecimal
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Creates an order for an item; amounts are in minor units, [data] is the channel's pass-through.
 */
@Serializable
@SerialName("com.taptap.payment.sdk.net.bean.CHECKOUT.PARAMS")
class CheckoutParams<T> {
    @SerialName("item_id") lateinit var productId: String
    @SerialName("price") @Serializable(with = BigDecimalSerializer::class) var price: BigDecimal = BigDecimal.ZERO
    @SerialName("tax") @Serializable(with = BigDecimalSerializer::class) var tax: BigDecimal = BigDecimal.ZERO
    /**
     * Defaults to one unit when not set.
     */
    @SerialName("quantity") var quantity: Int = 1
    @SerialName("channel") lateinit var channel: String
    @SerialName("fee") @Serializable(with = BigDecimalSerializer::class) var fee: BigDecimal = BigDecimal.ZERO
    /**
     * Sent under "extra"; BraintreePayment fills it with the currency code. It defaults to empty.
     */
    @SerialName("extra") var paymentCID: String = ""
    /**
     * Stays null unless set; BraintreePayment uses CheckoutParams<Unit> and leaves it null.
     */
    @SerialName("data") var data: T? = null
}
