package util

import android.content.Context
import com.stripe.android.core.exception.APIException
import com.stripe.android.exception.CardException
import com.taptap.payment.R

/**
 * The message StripeActivity reports for a declined card: the card processor's own, else a localized one.
 */
fun CardException.getCardErrorMessage(context: Context): String =
    message ?: context.getString(R.string.card_declined)

/**
 * The message StripeActivity reports for a failed API call: the card processor's own, else a localized one.
 */
fun APIException.getApiErrorMessage(context: Context): String =
    message ?: context.getString(R.string.payment_processing_error)
