// Stand-in for the card processor's Android library (not served): the error for a declined or invalid card.
package com.stripe.android.exception

import com.stripe.android.core.exception.StripeException

class CardException(message: String? = null, cause: Throwable? = null) : StripeException(message, cause)
