/*
 * Sealed result type where Success wraps typed data and Failed wraps an ErrorResponse, and both
 * inherit a lateinit success string.
 */
package app.payment.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.taptap.payment.sdk.net.bean.RESPONSE")
sealed class Response<out T> {

    lateinit var success: String

    @Serializable
    @SerialName("com.taptap.payment.sdk.net.bean.RESPONSE.SUCCESS")
    data class Success<T>(val data: T) : Response<T>() {
        override fun toString(): String = "SUCCESS(data=$data)"
    }

    @Serializable
    @SerialName("com.taptap.payment.sdk.net.bean.RESPONSE.FAILED")
    data class Failed(val data: ErrorResponse) : Response<ErrorResponse>() {
        override fun toString(): String = "FAILED(data=$data)"
    }
}
