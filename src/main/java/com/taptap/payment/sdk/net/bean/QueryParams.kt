package com.taptap.payment.sdk.net.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Pays an existing order with a channel; [data] is the channel's pass-through.
 */
@Serializable
@SerialName("com.taptap.payment.sdk.net.bean.QUERY.PARAMS")
class QueryParams<T> {
    @SerialName("order_id") lateinit var orderId: String
    @SerialName("channel") lateinit var channel: String
    @SerialName("data") var data: T? = null
}
