// Stand-in for the card processor's Android library (not served): the errors a confirmation can fail with,
// as StripeActivity maps them (RateLimitException is an APIException, so it is tested first there).
package com.stripe.android.core.exception

open class StripeException(message: String? = null, cause: Throwable? = null) : Exception(message, cause)

open class APIException(message: String? = null, cause: Throwable? = null) : StripeException(message, cause)

class APIConnectionException(message: String? = null, cause: Throwable? = null) : StripeException(message, cause)

class RateLimitException(message: String? = null, cause: Throwable? = null) : APIException(message, cause)
