/*
 * Request body for checkout, serialized with snake_case keys; only order_id may be null.
 */
package app.payment.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.taptap.payment.sdk.net.bean.CHECKOUT.REQUEST")
class CheckoutRequest {

    @SerialName("goods_open_id") var goodsOpenId: String = ""
    @SerialName("order_id") var orderId: String? = null
    /**
     * If the key is missing, quantity decodes as 1.
     */
    @SerialName("quantity") var quantity: Int = 1
}
