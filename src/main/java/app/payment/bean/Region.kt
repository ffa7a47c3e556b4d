/*
 * Region decoded from JSON; each field stays null if its key is absent and is read-only outside
 * the class.
 */
package app.payment.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.taptap.payment.sdk.net.bean.REGION")
class Region {
    @SerialName("id") var id: String? = null; private set
    @SerialName("name") var name: String? = null; private set
}
