package app.payment.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An existing order with its channel's payload, as the server returns it for a query.
 */
@Serializable
@SerialName("com.taptap.payment.sdk.net.bean.ORDER.RESULT")
class OrderResult<T> : PaymentResult<T>()
