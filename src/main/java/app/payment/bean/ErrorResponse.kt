/*
 * Carries an error reply in which every one of the four keys must be present when decoding.
 */
package app.payment.bean

import kotlinx.serialization.Required
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.taptap.payment.sdk.net.bean.ERROR")
class ErrorResponse {
    @Required @SerialName("code") var code: Int = -1
    @SerialName("error") lateinit var error: String
    @SerialName("error_description") lateinit var description: String
    @SerialName("msg") lateinit var message: String
}
