/*
 * Order query reply that carries only the order fields of OrderBase.
 */
package app.payment.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.taptap.payment.sdk.net.bean.ORDERS.QUERY.RESPONSE")
class OrderQueryResponse : OrderBase()
