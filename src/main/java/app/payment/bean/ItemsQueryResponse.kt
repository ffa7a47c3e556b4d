/*
 * Serializable response body wrapping a list of Channel entries, which must be assigned before
 * being read.
 */
package app.payment.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.taptap.payment.sdk.net.bean.ITEMS.QUERY.RESPONSE")
internal class ItemsQueryResponse {
    lateinit var list: List<Channel>
}
