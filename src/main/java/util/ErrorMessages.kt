package util

import android.content.Context
import com.taptap.payment.R

/**
 * Localized messages for the decline codes of a Braintree confirm reply's detail.
 */
object ErrorMessages {
    private val messages = mapOf(
        2000 to R.string.paypal_do_not_honor,
        2001 to R.string.paypal_insufficient_funds,
        2004 to R.string.paypal_card_expired,
    )

    fun getMessage(context: Context, code: Int): String =
        context.getString(messages[code] ?: R.string.payment_failed)
}
