/*
 * An exception holding a PaymentErrorCode; toError rebuilds the API's Error with the same message.
 */
package errors

import com.taptap.payment.api.ITapPayment

class PaymentException(val code: PaymentErrorCode, message: String?) : Exception(message) {

    fun toError(): ITapPayment.Error = ITapPayment.Error(code.errorCode, message)
}
