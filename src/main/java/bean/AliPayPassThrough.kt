/*
 * Alipay pass-through data whose "return_url" has no default, so decoding requires it.
 */
package bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.taptap.payment.sdk.net.bean.ALIPAY.PASS_THROUGH")
class AliPayPassThrough {
    @SerialName("return_url") lateinit var returnUrl: String
}
