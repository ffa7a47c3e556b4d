/*
 * Serializable order-confirmation request that pairs an order id with optional, generically typed
 * parameters.
 */
package app.payment.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.taptap.payment.sdk.net.bean.ORDERS.CONFIRM.REQUEST")
internal class OrderConfirmRequest<T> {
    /**
     * Serialized under the key order_id.
     */
    @SerialName("order_id")
    lateinit var id: String

    var params: T? = null
}
