/*
 * Models a checkout reply for kotlinx.serialization; name, region and channels are required keys,
 * while missing optional keys keep their defaults.
 */
package app.payment.bean

import app.payment.serializer.BigDecimalSerializer
import java.math.BigDecimal
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.taptap.payment.sdk.net.bean.CHECKOUT.RESPONSE")
class CheckoutResponse {
    /**
     * lateinit with no default, so reading it before decoding or assignment throws.
     */
    @SerialName("goods_name") lateinit var name: String
    /**
     * Read and written by BigDecimalSerializer rather than a built-in serializer; tax uses the
     * same one.
     */
    @SerialName("amount") @Serializable(with = BigDecimalSerializer::class) var amount: BigDecimal = BigDecimal.ZERO
    @SerialName("quantity") var quantity: Int = 1
    @SerialName("minor_unit") var minorUnit: Int = 0
    @SerialName("currency") var currency: String = ""
    @SerialName("tax") @Serializable(with = BigDecimalSerializer::class) var tax: BigDecimal = BigDecimal.ZERO
    @SerialName("region") lateinit var region: Region
    @SerialName("region_editable") var regionEditable: Boolean = false
    @SerialName("channels") lateinit var channels: List<PaymentChannel>
}
