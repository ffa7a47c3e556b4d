/*
 * Wraps the regions array of a reply; decoding fails when the regions key is absent.
 */
package app.payment.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.taptap.payment.sdk.net.bean.REGIONS.LIST.RESPONSE")
class RegionsListResponse {
    @SerialName("regions") lateinit var regions: List<Region>
}
