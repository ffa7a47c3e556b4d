/*
 * Defines a payment contract where each implementation supplies order creation, lookup and
 * verification for its own CONTENT type, and the interface's default methods run all of them
 * through one flow. payItem and pay differ only in how payInternal gets its order: payItem creates
 * a new one, and pay queries an existing one. payInternal reports onSuccess as soon as an order
 * arrives and verifies any order that is not yet PAID. It then reports either onFailure or
 * onComplete, and calls onFinished last.
 */
package com.taptap.payment.sdk.payments

import app.payment.bean.OrderBase
import app.payment.bean.OrderBase.OrderStatus
import app.payment.bean.OrderResult
import app.payment.bean.PaymentChannel
import app.payment.bean.PaymentResult
import errors.PaymentException
import java.math.BigDecimal
import java.net.MalformedURLException

interface Payment<CONTENT> {

    /**
     * 支付唯一标识
     */
    val type: String

    /**
     * 根据 [item] 创建订单
     *
     * @param item 商品ID
     * @param quantity 商品数量
     * @param price 原价
     * @param amount 实际需要支付的金额。
     * @param channel 当前使用的支付渠道
     * @param currency 货币类型
     */
    suspend fun payItem(
        item: String,
        quantity: Int,
        price: BigDecimal,
        amount: BigDecimal,
        channel: PaymentChannel,
        currency: String,
        callback: PaymentManager.PaymentCallback
    ) {
        payInternal(channel, callback) {
            createOrder(item, quantity, price, amount, channel, currency)
        }
    }

    /**
     * 根据提供的 [order] 去支付
     */
    suspend fun pay(order: OrderBase, channel: PaymentChannel, callback: PaymentManager.PaymentCallback) {
        payInternal(channel, callback) {
            queryOrder(order, channel)
        }
    }

    /**
     * 根据 [order] 查询一个已存在订单。
     */
    suspend fun queryOrder(
        order: OrderBase,
        channel: PaymentChannel
    ): OrderResult<CONTENT>

    /**
     * 验证 [content] 是否成功/合法
     */
    @Throws(MalformedURLException::class, PaymentException::class)
    suspend fun verifyResult(
        order: OrderBase,
        content: CONTENT,
        channel: PaymentChannel
    )

    /**
     * 根据商品信息创建订单
     */
    suspend fun createOrder(
        item: String,
        quantity: Int,
        price: BigDecimal,
        amount: BigDecimal,
        channel: PaymentChannel,
        currency: String
    ): PaymentResult<CONTENT>

    /**
     * 通过 [block] 获取订单, 未支付完成时校验结果, 并通过 [callback] 回调各阶段
     */
    private suspend fun payInternal(
        channel: PaymentChannel,
        callback: PaymentManager.PaymentCallback,
        block: suspend () -> PaymentResult<CONTENT>
    ) {
        var currOrder: OrderBase? = null
        var currError: Throwable? = null
        val currChannel = channel
        try {
            val result = block()
            // Set before any callback runs, so a later failure still reports this order; if block
            // throws, it stays null and onFailure gets null.
            currOrder = result
            // onSuccess runs before verification, so one order can get onSuccess and then
            // onFailure; an exception thrown by onSuccess itself is also caught below.
            callback.onSuccess(result, currChannel)
            // 不是支付完成状态
            if (result.status != OrderStatus.PAID) {
                // Any exception here ends the flow in onFailure, with currOrder already set.
                verifyResult(result, result.content, currChannel)
            }
        } catch (e: Throwable) {
            // Every Throwable from block, onSuccess or verifyResult lands here and is kept for the
            // failure callbacks instead of being rethrown.
            currError = e
        }

        if (currError != null) {
            callback.onFailure(currOrder, currChannel, currError)
        } else {
            // The non-null assertion holds because reaching this branch means block returned and
            // the order was assigned.
            callback.onComplete(currOrder!!, currChannel)
        }
        callback.onFinished(currOrder, currChannel, currError)
    }
}
