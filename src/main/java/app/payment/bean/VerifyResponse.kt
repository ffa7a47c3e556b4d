/*
 * Verification response that adds no members to those inherited from OrderBase.
 */
package app.payment.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.taptap.payment.sdk.net.bean.ORDERS.VERIFY.RESPONSE")
class VerifyResponse : OrderBase()
