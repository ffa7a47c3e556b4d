/*
 * Models payment channels decoded from JSON, choosing the subclass by the "type" discriminator;
 * fields with private setters are filled only by deserialization. The companion module routes
 * discriminators with no registered subclass to DefaultChannel, so a Json instance must include it
 * for unknown channels to decode.
 */
package app.payment.bean

import app.payment.serializer.BigDecimalSerializer
import com.stripe.android.model.CardParams
import java.math.BigDecimal
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.json.JsonClassDiscriminator
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic

/**
 * payment 字段定义
 *
 */
@JsonClassDiscriminator("type")
@Serializable
sealed class PaymentChannel {

    // channel 类型
    lateinit var type: String

    // channel 名称
    lateinit var name: String

    // channel icon
    var icon: String? = null
        private set

    /**
     * Read from the JSON "fee" key via BigDecimalSerializer; stays zero when the key is absent.
     */
    @SerialName("fee")
    @Serializable(with = BigDecimalSerializer::class)
    var amount: BigDecimal = BigDecimal.ZERO

    // 支付货币
    var currency: String = ""
        private set

    // 上次付款方式
    @SerialName("last_used")
    var lastUsed: Boolean? = null

    var user: String? = null
        private set

    // stripe
    @Serializable
    @SerialName("stripe")
    class StripeChannel : PaymentChannel() {

        /**
         * Excluded from serialization, so it is attached in code after decoding and stays null
         * otherwise.
         */
        @Transient
        var cardParams: (() -> CardParams?)? = null

        @Serializable
        @SerialName("stripe_card")
        class StripeCardChannel : PaymentChannel() {

            lateinit var params: StripeCardParams

            @Serializable
            @SerialName("com.taptap.payment.sdk.net.bean.CHANNEL.STRIPE.CARD.PARAMS")
            class StripeCardParams {
                @SerialName("payment_method_id")
                var paymentMethodId: String? = null
                    private set
            }
        }
    }

    companion object {
        val module: SerializersModule = SerializersModule {
            polymorphic(PaymentChannel::class) {
                // Called for any discriminator value with no registered subclass, so such channels
                // decode as DefaultChannel instead of failing.
                defaultDeserializer { DefaultChannel.serializer() }
            }
        }
    }

    @Serializable
    @SerialName("com.taptap.payment.sdk.net.bean.CHANNEL.DEFAULT")
    class DefaultChannel : PaymentChannel()
}
