/*
 * Receives the outcome of the order query: either the order or an Error.
 */
package app.payment.callback

import com.taptap.payment.api.ITapPayment
import com.taptap.payment.api.bean.Order

interface QueryOrderCallback {
    fun onSuccess(order: Order)

    fun onError(error: ITapPayment.Error)
}
