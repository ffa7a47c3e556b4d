/*
 * Serializable payload holding one nonce string, registered under a fixed serial name.
 */
package app.payment.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.taptap.payment.sdk.net.bean.ORDERS.CONFIRM.REQUEST.PARAMS.ALIPAY")
internal class AlipayParams {
    lateinit var nonce: String
}
