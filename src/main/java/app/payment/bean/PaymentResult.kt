package app.payment.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An order with its channel's payload ([content]), as the server returns it on creation.
 */
@Serializable
@SerialName("com.taptap.payment.sdk.net.bean.PAYMENT.RESULT")
open class PaymentResult<T> : OrderBase() {
    @Suppress("UNCHECKED_CAST")
    @SerialName("content") var content: T = null as T
}
