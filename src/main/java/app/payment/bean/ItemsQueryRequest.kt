/*
 * Request body of the items query: the ids to look up, sent as "ids" and empty unless set.
 */
package app.payment.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.taptap.payment.sdk.net.bean.ITEMS.QUERY.REQUEST")
class ItemsQueryRequest {
    @SerialName("ids") var ids: List<String> = listOf()
}
