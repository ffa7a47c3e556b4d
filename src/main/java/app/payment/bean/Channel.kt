/*
 * Decodes one item of the items query reply and turns it into the public Item, scaling the amount
 * down by the item's own minor_unit count.
 */
package app.payment.bean

import app.payment.serializer.BigDecimalSerializer
import com.taptap.payment.api.bean.Item
import java.math.BigDecimal
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An item of the items query reply; the amount is in minor units.
 */
@Serializable
@SerialName("com.taptap.payment.sdk.net.bean.ITEMS.QUERY.ITEM")
class Channel {
    @SerialName("id") lateinit var id: String
    @SerialName("name") lateinit var name: String
    @SerialName("amount") @Serializable(with = BigDecimalSerializer::class) var amount: BigDecimal = BigDecimal.ZERO
    @SerialName("minor_unit") var minorUnit: Int = 0
    @SerialName("currency") var currency: String = ""

    /**
     * movePointLeft keeps the digits exact: amount 1999 with minorUnit 2 gives price 19.99, and
     * minorUnit 0 leaves 1999 unchanged.
     */
    fun toItem(): Item = Item(id, name, amount.movePointLeft(minorUnit), currency)
}
