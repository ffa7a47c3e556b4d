package bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The payloads that channels add to an order.
 */
class PAY_TYPES {

    /**
     * Alipay: the page to open, or the raw error that the channel returned instead.
     */
    @Serializable
    @SerialName("com.taptap.payment.sdk.net.bean.PAY_TYPES.ALIPAY")
    class ALIPAY {
        @SerialName("raw") var raw: String? = null
        @SerialName("url") var url: String? = null
    }

    /**
     * PayPal through Braintree: the client token to start the flow with.
     */
    @Serializable
    @SerialName("com.taptap.payment.sdk.net.bean.PAY_TYPES.BRAINTREE")
    class BRAINTREE {
        @SerialName("token") var token: String? = null
    }
}
