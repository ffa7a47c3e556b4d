/*
 * Receives the outcome of consuming an order: either the order or an Error.
 */
package app.payment.callback

import com.taptap.payment.api.ITapPayment
import com.taptap.payment.api.bean.Order

interface ConsumeOrderCallback {
    fun onSuccess(order: Order)

    fun onError(error: ITapPayment.Error)
}
