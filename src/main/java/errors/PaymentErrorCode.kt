/*
 * Mirrors the payment API's error codes in a local enum, so each constant's name can be matched
 * against a failed server reply.
 */
package errors

import com.taptap.payment.api.ITapPayment

/**
 * PaymentNet.request picks an entry with valueOf on a failed reply's message, and errorCode
 * carries it back to the API.
 */
enum class PaymentErrorCode(val errorCode: ITapPayment.Error.Code) {
    NETWORK_ERROR(ITapPayment.Error.Code.NETWORK_ERROR),
    INTERNAL_SERVER_ERROR(ITapPayment.Error.Code.INTERNAL_SERVER_ERROR),
    TOO_MANY_REQUEST(ITapPayment.Error.Code.TOO_MANY_REQUEST),
    TIME_NOT_SYNC(ITapPayment.Error.Code.TIME_NOT_SYNC),
    SANDBOX_NOT_SUPPORT(ITapPayment.Error.Code.SANDBOX_NOT_SUPPORT),
    PAYMENT_FAILED(ITapPayment.Error.Code.PAYMENT_FAILED),
    PAYMENT_CANCEL(ITapPayment.Error.Code.PAYMENT_CANCEL),
    NOT_SUPPORT_PAYMENT(ITapPayment.Error.Code.NOT_SUPPORT_PAYMENT),
    NOT_LOGIN(ITapPayment.Error.Code.NOT_LOGIN)
}
