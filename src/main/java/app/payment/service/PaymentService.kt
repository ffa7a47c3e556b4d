/*
 * Declares the operations the host can call on the plug-in: consuming and querying orders,
 * querying items, setting the account id and clearing local data.
 */
package app.payment.service

import app.payment.callback.ConsumeOrderCallback
import app.payment.callback.QueryItemsCallback
import app.payment.callback.QueryOrderCallback

/**
 * The plug-in's payment service; the host calls the payment API through [PaymentApi].
 */
class PaymentService {

    /**
     * The query methods return nothing. Each delivers its result or its Error to the callback
     * passed in.
     */
    abstract class PaymentApi {
        abstract fun close()

        abstract fun consumeOrder(id: String, token: String, callback: ConsumeOrderCallback)

        abstract fun queryItems(id: String?, ids: Array<String>, callback: QueryItemsCallback)

        abstract fun queryOrder(id: String, callback: QueryOrderCallback)

        abstract fun setAccountId(accountId: String?)

        abstract fun clearLocalData()
    }
}
