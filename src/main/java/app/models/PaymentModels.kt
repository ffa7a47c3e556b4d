package app.models

import android.graphics.drawable.Drawable
import app.payment.bean.PaymentChannel
import java.math.BigDecimal

/**
 * The rows of the payment method list.
 */
class PaymentModels {

    /**
     * A channel's row: [index] is its position in the page's channels; the title defaults to the channel's name.
     */
    open class PaymentMethodItem(val index: Int, val icon: Drawable, title: String?, val channel: PaymentChannel) {

        constructor(index: Int, icon: Drawable, channel: PaymentChannel) : this(index, icon, null, channel)

        val title: String = title ?: channel.name
        val subtitle: String? get() = channel.user
        val amount: BigDecimal get() = channel.amount
        val currency: String get() = channel.currency
        val showDivider: Boolean? = null

        /**
         * The last-used hint.
         */
        val hintVisible: Boolean? get() = channel.lastUsed
    }

    /**
     * The new card's row, whose card form shows in full while it is selected.
     */
    class CardEntryState(index: Int, icon: Drawable, title: String, channel: PaymentChannel) :
        PaymentMethodItem(index, icon, title, channel) {
        var isFullForm: Boolean = false
    }
}
