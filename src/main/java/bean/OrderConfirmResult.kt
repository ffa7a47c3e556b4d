/*
 * Order confirmation reply; its "message" stays null when the server sends none.
 */
package bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.taptap.payment.sdk.net.bean.ORDERS.CONFIRM.RESULT")
class OrderConfirmResult {
    @SerialName("message") var message: String? = null
}
