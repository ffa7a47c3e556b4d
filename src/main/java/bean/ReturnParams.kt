/*
 * Body carrying a return's "payload" string, which has no default and must be set.
 */
package bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.taptap.payment.sdk.net.bean.ORDERS.RETURN.PARAMS")
class ReturnParams {
    @SerialName("payload") lateinit var payload: String
}
