/*
 * Request body of the order query; it names the order by its "order_id", which has no default.
 */
package app.payment.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.taptap.payment.sdk.net.bean.ORDERS.QUERY.REQUEST")
class OrderQueryRequest {
    @SerialName("order_id") lateinit var id: String
}
