/*
 * Holds the order fields shared by the order replies and maps them to the public Order.
 */
package app.payment.bean

import com.taptap.payment.api.bean.Order
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.taptap.payment.sdk.net.bean.ORDER")
open class OrderBase {
    @SerialName("order_id") lateinit var id: String
    /**
     * A reply without "status" decodes as CREATED.
     */
    @SerialName("status") var status: OrderStatus = OrderStatus.CREATED
    @SerialName("order_info") var orderInfo: String? = null

    enum class OrderStatus { CREATED, PAID, CONSUMED }

    /**
     * The status goes to the host as its enum name, so it is one of "CREATED", "PAID" or
     * "CONSUMED".
     */
    fun toOrder(): Order = Order(id, status.name, orderInfo)
}
