package app.tapsdk

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The host's logged-in user: the MAC token that signs requests (the provider's "auth_data" JSON).
 */
@Serializable
class LoginData(
    @SerialName("id") val id: String,
    @SerialName("mac_key") val macKey: String,
    @SerialName("algorithm") val algorithm: String? = null
)
