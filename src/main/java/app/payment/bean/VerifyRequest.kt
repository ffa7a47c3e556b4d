/*
 * Request body for order verification, pairing the order id and token under snake_case keys.
 */
package app.payment.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.taptap.payment.sdk.net.bean.ORDERS.VERIFY.REQUEST")
class VerifyRequest {

    /**
     * Reading either field before it is assigned throws.
     */
    @SerialName("order_id")
    lateinit var id: String

    @SerialName("order_token") lateinit var token: String
}
