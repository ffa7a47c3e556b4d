/*
 * Receives the outcome of the items query: either the found items or an Error.
 */
package app.payment.callback

import com.taptap.payment.api.ITapPayment
import com.taptap.payment.api.bean.Item

interface QueryItemsCallback {
    fun onSuccess(items: Array<Item>)

    fun onError(error: ITapPayment.Error)
}
