/*
 * Keeps a registry of Payment implementations and routes pay requests to the one whose type
 * matches the channel's type. Each registration fills two maps: the type string points to the
 * implementation's runtime class, and the class points to the instance. Lookups by string go
 * through both maps, while getPayment uses the class map alone. When no implementation matches,
 * the dispatch methods send the failure callbacks themselves.
 */
package com.taptap.payment.sdk.payments

import app.payment.bean.OrderBase
import app.payment.bean.PaymentChannel
import errors.PaymentErrorCode
import errors.PaymentException
import java.math.BigDecimal
import kotlin.reflect.KClass

class PaymentManager {

    private val typeToClass: MutableMap<String, KClass<*>> = mutableMapOf()

    private val paymentsByClass: MutableMap<KClass<*>, Payment<*>> = mutableMapOf()

    /**
     * 注册支付
     */
    fun register(payment: Payment<*>) {
        // Registering again with the same type replaces the mapping, but the earlier instance
        // stays reachable by its class. A second instance of the same class replaces the first.
        typeToClass[payment.type] = payment.javaClass.kotlin
        paymentsByClass[payment.javaClass.kotlin] = payment
    }

    fun <T : Payment<*>> getPayment(type: KClass<T>): T {
        // The lookup uses the exact runtime class given at registration, so passing an interface
        // or superclass finds nothing.
        return paymentsByClass[type] as T
    }

    fun isSupported(type: String): Boolean {
        // True only when both maps hold an entry; an unknown type gives null, and null == true is
        // false.
        return typeToClass[type]?.let { paymentsByClass.containsKey(it) } == true
    }

    suspend fun dispatchPayItem(
        item: String,
        quantity: Int,
        price: BigDecimal,
        amount: BigDecimal,
        channel: PaymentChannel,
        currency: String,
        callback: PaymentCallback
    ) {
        val payment = typeToClass[channel.type]?.let { paymentsByClass[it] }
        if (payment == null) {
            // For example, an unregistered channel type "x" yields NOT_SUPPORT_PAYMENT mentioning
            // "x". The callback then gets onFailure and onFinished with a null order, matching the
            // order used in payInternal.
            val error = PaymentException(PaymentErrorCode.NOT_SUPPORT_PAYMENT, "Unsupported channel: ${channel.type}")
            callback.onFailure(null, channel, error)
            callback.onFinished(null, channel, error)
            return
        }
        payment!!.payItem(item, quantity, price, amount, channel, currency, callback)
    }

    suspend fun dispatchPay(
        order: OrderBase,
        channel: PaymentChannel,
        callback: PaymentCallback
    ) {
        val payment = typeToClass[channel.type]?.let { paymentsByClass[it] }
        if (payment == null) {
            val error = PaymentException(PaymentErrorCode.NOT_SUPPORT_PAYMENT, "Unsupported channel: ${channel.type}")
            callback.onFailure(null, channel, error)
            callback.onFinished(null, channel, error)
            return
        }
        payment!!.pay(order, channel, callback)
    }

    interface PaymentCallback {
        @Throws(NoSuchMethodException::class)
        fun onSuccess(order: OrderBase, channel: PaymentChannel)
        fun onComplete(order: OrderBase, channel: PaymentChannel)
        fun onFailure(order: OrderBase?, channel: PaymentChannel, error: Throwable)
        fun onFinished(order: OrderBase?, channel: PaymentChannel, error: Throwable?)
    }
}
