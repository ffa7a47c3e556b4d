/*
 * Request body with one region_id, which is optional on decode because the property has a default.
 */
package app.payment.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.taptap.payment.sdk.net.bean.REGIONS.UPDATE.REQUEST")
class RegionsUpdateRequest {
    @SerialName("region_id") var regionId: String = ""
}
