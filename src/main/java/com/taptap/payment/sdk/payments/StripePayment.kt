/*
 * Runs Stripe card payments for an Android fragment: an activity result launcher forwards the
 * outcome of a StripeActivity into errorChannel, and payment intents are confirmed with Stripe
 * from either new card details or a saved payment method. NewPayment and CardPayment each create
 * an order by posting a form with amounts converted to unscaled integers, and query an order by
 * posting its id and channel. Both map failed responses onto a PaymentErrorCode and throw
 * PaymentException. attach must run before any payment call, because context, intent and
 * resultLauncher are lateinit and set there. verifyResult picks the card source and passes a
 * ConfirmPaymentIntentParams to stripePay on the IO dispatcher.
 */
package com.taptap.payment.sdk.payments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import com.stripe.android.PaymentConfiguration
import com.stripe.android.model.CardParams
import com.stripe.android.model.ConfirmPaymentIntentParams
import com.stripe.android.model.PaymentMethodCreateParams
import com.taptap.payment.R
import errors.PaymentErrorCode
import errors.PaymentException
import payment.Api
import payment.PaymentNet
import app.payment.bean.PaymentChannel
import com.taptap.payment.sdk.net.bean.CheckoutParams
import app.payment.bean.OrderBase
import app.payment.bean.OrderResult
import app.payment.bean.PaymentResult
import com.taptap.payment.sdk.net.bean.QueryParams
import app.payment.bean.Response
import app.payment.bean.ErrorResponse
import com.taptap.payment.sdk.net.bean.StripeSession
import io.ktor.serialization.JsonConvertException
import io.ktor.client.call.body
import io.ktor.client.request.forms.submitForm
import io.ktor.http.parametersOf
import java.math.BigDecimal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.properties.Properties
import kotlinx.serialization.properties.encodeToStringMap

/**
 * CONTENT is the session type that createOrder and queryOrder decode from the server and that
 * verifyResult later receives to confirm the payment.
 */
abstract class StripePayment<CONTENT> : Payment<CONTENT> {

    /**
     * Set only by attach; reading it earlier throws UninitializedPropertyAccessException.
     */
    protected lateinit var context: Context

    /**
     * Built in registerResult to target StripeActivity, using context, so context has to be
     * assigned first.
     */
    internal lateinit var intent: Intent
    private lateinit var coroutineScope: CoroutineScope
    /**
     * Registered in registerResult; AndroidX requires registerForActivityResult to be called
     * before the fragment reaches STARTED, so attach belongs early in the fragment's lifecycle.
     */
    internal lateinit var resultLauncher: ActivityResultLauncher<Intent>

    /**
     * A rendezvous channel: each send suspends until some coroutine receives it. A null element
     * means the activity returned RESULT_OK with no error attached.
     */
    internal val errorChannel = Channel<Throwable?>()
    /**
     * Connects the activity result to errorChannel; the callback itself cannot suspend, so it
     * launches a coroutine to send.
     */
    private fun registerResult(
        activityResultCaller: ActivityResultCaller,
        coroutineScope: CoroutineScope,
    ) {
        intent = Intent(context, StripeActivity::class.java)
        this.coroutineScope = coroutineScope
        resultLauncher =
            activityResultCaller.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                val exception = result.data?.getSerializableExtra("error") as? Throwable
                // Sending on IO keeps the result callback from blocking while the send waits for a
                // receiver.
                coroutineScope.launch(Dispatchers.IO) {
                    // 成功时传回页面给出的错误（可能为空），否则视为取消
                    if (result.resultCode == Activity.RESULT_OK) {
                        errorChannel.send(exception)
                    } else {
                        // Any code other than RESULT_OK, for example RESULT_CANCELED (0), is
                        // reported as PAYMENT_CANCEL, and any error the data carried is dropped.
                        errorChannel.send(
                            PaymentException(
                                PaymentErrorCode.PAYMENT_CANCEL,
                                "Result not ok"
                            )
                        )
                    }
                }
            }
    }

    /**
     * Order matters: context must be set before registerResult builds the Intent from it.
     */
    fun attach(fragment: Fragment, coroutineScope: CoroutineScope) {
        context = fragment.requireContext()
        registerResult(fragment, coroutineScope)
    }

    /**
     * Initializes PaymentConfiguration with the session's publishable key on every call. The !!
     * operators throw NullPointerException when the key or client secret is null.
     */
    protected suspend fun payWithCard(session: StripeSession, params: CardParams) {
        PaymentConfiguration.init(context.applicationContext, session.publishableKey!!)
        val paymentMethodCreateParams = PaymentMethodCreateParams.createCard(params)
        // From here on, params refers to the confirm parameters; the card params were only needed
        // to build paymentMethodCreateParams.
        val params = ConfirmPaymentIntentParams
            .createWithPaymentMethodCreateParams(paymentMethodCreateParams, session.clientSecret!!)
        withContext(Dispatchers.IO) {
            stripePay(params, session)
        }
    }

    /**
     * Confirms with an existing payment method id instead of raw card details; the same null rules
     * apply to the key and client secret.
     */
    protected suspend fun payWithSavedCard(session: StripeSession.Card, paymentMethod: String) {
        PaymentConfiguration.init(context.applicationContext, session.publishableKey!!)
        val params = ConfirmPaymentIntentParams.createWithPaymentMethodId(
            paymentMethod, session.clientSecret!!
        )
        withContext(Dispatchers.IO) {
            stripePay(params, session)
        }
    }

    /**
     * 全新
     */
    class NewPayment : StripePayment<StripeSession>() {
        /**
         * Channel type string that identifies this payment kind.
         */
        override val type = "stripe"

        /**
         * The channel must be a StripeChannel, or the cast throws ClassCastException. content
         * must also be non-null.
         */
        @Throws(PaymentException::class)
        override suspend fun verifyResult(
            payment: OrderBase,
            content: StripeSession,
            channel: PaymentChannel
        ) {
            // A null cardParams function and a function that returns null both end in
            // PAYMENT_FAILED with the localized invalid-card message.
            val cardParams = (channel as PaymentChannel.StripeChannel).cardParams?.invoke()
                ?: throw PaymentException(
                    PaymentErrorCode.PAYMENT_FAILED,
                    context.getString(
                        R.string.purchase_input_card_invalid
                    )
                )
            payWithCard(content!!, cardParams)
        }

        /**
         * Posts the order id and channel type, then returns the decoded OrderResult or throws
         * PaymentException.
         */
        override suspend fun queryOrder(
            payment: OrderBase,
            channel: PaymentChannel
        ): OrderResult<StripeSession> {
            val channelType = channel.type
            val params = QueryParams<Unit>()
            params.orderId = payment.id
            params.channel = channelType
            params.data = null
            val response = try {
                // 表单字段名中的 "." 替换为 "_"
                val formParameters = Properties.encodeToStringMap(params)
                    .map { (key, value) -> key.replace(".", "_") to listOf(value) }
                    .toMap()
                // submitForm with encodeInQuery false sends the fields as a form-encoded body,
                // here to Api.OrderCreate.path. Each value is wrapped in a one-element list, as
                // parametersOf expects.
                PaymentNet.client.submitForm(Api.OrderCreate.path, parametersOf(formParameters), false) {}
            } catch (e: Throwable) {
                Log.d("PaymentNet", "doRequest: $e", e)
                // Every failure while building or sending the request becomes NETWORK_ERROR,
                // whatever its cause.
                throw PaymentException(PaymentErrorCode.NETWORK_ERROR, e.message ?: "Unknown Exception")
            }
            val responseError = try {
                // The return leaves the function on success; the try expression yields an
                // ErrorResponse only when decoding as success fails.
                return response.body<Response.Success<OrderResult<StripeSession>>>().data
            } catch (e: JsonConvertException) {
                Log.d("PaymentNet", "doRequest: $e", e)
                try {
                    // Second attempt: read the body as the failure shape and use its error
                    // payload.
                    response.body<Response.Failed>().data
                } catch (e: JsonConvertException) {
                    // Neither shape parsed, so a synthetic error is built and later classified as
                    // INTERNAL_SERVER_ERROR.
                    ErrorResponse().apply {
                        message = "INTERNAL_SERVER_ERROR"
                        error = "INTERNAL_SERVER_ERROR"
                        description = "Serialization exception, perhaps you should upgrade your version of ExampleCheckout SDK."
                    }
                } catch (e: Throwable) {
                    // Any other decoding failure gives message "UNKNOWN", which is not a constant
                    // that valueOf accepts, so the error name decides the code below.
                    ErrorResponse().apply {
                        message = "UNKNOWN"
                        error = "UNKNOWN"
                        description = e.message ?: "Unknown Exception"
                    }
                }
            }
            // 未知的错误码按错误名称归类
            val errorCode = try {
                // valueOf needs the exact constant name: "PAYMENT_FAILED" maps directly, while a
                // null message falls back to INTERNAL_SERVER_ERROR.
                PaymentErrorCode.valueOf(responseError.message ?: "INTERNAL_SERVER_ERROR")
            } catch (e: IllegalArgumentException) {
                // For example, message "foo" with error "invalid_time" gives TIME_NOT_SYNC, and
                // error "other" gives INTERNAL_SERVER_ERROR.
                when (responseError.error) {
                    "access_denied" -> PaymentErrorCode.NOT_LOGIN
                    "invalid_time" -> PaymentErrorCode.TIME_NOT_SYNC
                    else -> PaymentErrorCode.INTERNAL_SERVER_ERROR
                }
            }
            // The message joins error and description with no separator. For example,
            // "access_denied" and "token expired" give "access_deniedtoken expired".
            throw PaymentException(errorCode, responseError.error + responseError.description)
        }

        /**
         * Sends the checkout form and returns the decoded PaymentResult, whose session
         * verifyResult later uses; failures are classified exactly as in queryOrder.
         */
        override suspend fun createOrder(
            productId: String,
            quantity: Int,
            price: BigDecimal,
            tax: BigDecimal,
            channel: PaymentChannel,
            paymentCID: String
        ): PaymentResult<StripeSession> {
            val channelType = channel.type
            // The channel's own fee is sent as a separate field alongside price and tax.
            val fee = channel.amount
            // Shifting by each value's own scale gives an unscaled integer: 9.99 (scale 2) becomes
            // 999. The result depends on the scale, so 10.0 gives 100 while 10.00 gives 1000.
            val unscaledPrice = price.movePointRight(price.scale())
            val unscaledTax = tax.movePointRight(tax.scale())
            val unscaledFee = fee.movePointRight(fee.scale())
            val params = CheckoutParams<Unit>()
            params.productId = productId
            params.price = unscaledPrice
            params.tax = unscaledTax
            params.quantity = quantity
            params.channel = channelType
            params.fee = unscaledFee
            params.paymentCID = paymentCID
            params.data = null
            val response = try {
                // 表单字段名中的 "." 替换为 "_"
                val formParameters = Properties.encodeToStringMap(params)
                    .map { (key, value) -> key.replace(".", "_") to listOf(value) }
                    .toMap()
                // Checkout goes to Api.ItemCreate.path, with the dotted keys rewritten the same
                // way as in queryOrder.
                PaymentNet.client.submitForm(Api.ItemCreate.path, parametersOf(formParameters), false) {}
            } catch (e: Throwable) {
                Log.d("PaymentNet", "doRequest: $e", e)
                throw PaymentException(PaymentErrorCode.NETWORK_ERROR, e.message ?: "Unknown Exception")
            }
            val responseError = try {
                // On success the server's PaymentResult holding a StripeSession is returned
                // directly.
                return response.body<Response.Success<PaymentResult<StripeSession>>>().data
            } catch (e: JsonConvertException) {
                Log.d("PaymentNet", "doRequest: $e", e)
                try {
                    response.body<Response.Failed>().data
                } catch (e: JsonConvertException) {
                    ErrorResponse().apply {
                        message = "INTERNAL_SERVER_ERROR"
                        error = "INTERNAL_SERVER_ERROR"
                        description = "Serialization exception, perhaps you should upgrade your version of ExampleCheckout SDK."
                    }
                } catch (e: Throwable) {
                    ErrorResponse().apply {
                        message = "UNKNOWN"
                        error = "UNKNOWN"
                        description = e.message ?: "Unknown Exception"
                    }
                }
            }
            // 未知的错误码按错误名称归类
            val errorCode = try {
                PaymentErrorCode.valueOf(responseError.message ?: "INTERNAL_SERVER_ERROR")
            } catch (e: IllegalArgumentException) {
                when (responseError.error) {
                    "access_denied" -> PaymentErrorCode.NOT_LOGIN
                    "invalid_time" -> PaymentErrorCode.TIME_NOT_SYNC
                    else -> PaymentErrorCode.INTERNAL_SERVER_ERROR
                }
            }
            // The message joins error and description with no separator, as in queryOrder.
            throw PaymentException(errorCode, responseError.error + responseError.description)
        }

        companion object
    }

    /**
     * 刷卡
     */
    class CardPayment : StripePayment<StripeSession.Card>() {
        /**
         * Channel type string for paying with a card already saved in Stripe.
         */
        override val type = "stripe_card"

        /**
         * Needs no card input: the saved payment method id from the channel is confirmed against
         * the session's client secret.
         */
        override suspend fun verifyResult(
            payment: OrderBase,
            content: StripeSession.Card,
            channel: PaymentChannel
        ) {
            // The channel must be a StripeCardChannel, and content must be non-null.
            val stripeCardChannel = channel as PaymentChannel.StripeChannel.StripeCardChannel
            val session = content!!
            // !! throws NullPointerException when the channel carries no saved payment method id.
            val paymentMethodId = stripeCardChannel.params.paymentMethodId!!
            payWithSavedCard(session, paymentMethodId)
        }

        /**
         * Same request and error flow as NewPayment.queryOrder, but the success body is decoded
         * with a StripeSession.Card session.
         */
        override suspend fun queryOrder(
            payment: OrderBase,
            channel: PaymentChannel
        ): OrderResult<StripeSession.Card> {
            val channelType = channel.type
            val params = QueryParams<Unit>()
            params.orderId = payment.id
            params.channel = channelType
            params.data = null
            val response = try {
                // 表单字段名中的 "." 替换为 "_"
                val formParameters = Properties.encodeToStringMap(params)
                    .map { (key, value) -> key.replace(".", "_") to listOf(value) }
                    .toMap()
                // Posted as a form body to Api.OrderCreate.path, the same endpoint NewPayment uses
                // for queries.
                PaymentNet.client.submitForm(Api.OrderCreate.path, parametersOf(formParameters), false) {}
            } catch (e: Throwable) {
                Log.d("PaymentNet", "doRequest: $e", e)
                throw PaymentException(PaymentErrorCode.NETWORK_ERROR, e.message ?: "Unknown Exception")
            }
            val responseError = try {
                // Returns at once on a successful decode; the catch branches below produce the
                // ErrorResponse to classify.
                return response.body<Response.Success<OrderResult<StripeSession.Card>>>().data
            } catch (e: JsonConvertException) {
                Log.d("PaymentNet", "doRequest: $e", e)
                try {
                    response.body<Response.Failed>().data
                } catch (e: JsonConvertException) {
                    ErrorResponse().apply {
                        message = "INTERNAL_SERVER_ERROR"
                        error = "INTERNAL_SERVER_ERROR"
                        description = "Serialization exception, perhaps you should upgrade your version of ExampleCheckout SDK."
                    }
                } catch (e: Throwable) {
                    ErrorResponse().apply {
                        message = "UNKNOWN"
                        error = "UNKNOWN"
                        description = e.message ?: "Unknown Exception"
                    }
                }
            }
            // 未知的错误码按错误名称归类
            val errorCode = try {
                PaymentErrorCode.valueOf(responseError.message ?: "INTERNAL_SERVER_ERROR")
            } catch (e: IllegalArgumentException) {
                when (responseError.error) {
                    "access_denied" -> PaymentErrorCode.NOT_LOGIN
                    "invalid_time" -> PaymentErrorCode.TIME_NOT_SYNC
                    else -> PaymentErrorCode.INTERNAL_SERVER_ERROR
                }
            }
            // error and description are joined with no separator, so "access_denied" and "token
            // expired" give "access_deniedtoken expired".
            throw PaymentException(errorCode, responseError.error + responseError.description)
        }

        /**
         * Same checkout form as NewPayment.createOrder, except that the channel type sent is this
         * channel's and the session decodes as StripeSession.Card.
         */
        override suspend fun createOrder(
            productId: String,
            quantity: Int,
            price: BigDecimal,
            tax: BigDecimal,
            channel: PaymentChannel,
            paymentCID: String
        ): PaymentResult<StripeSession.Card> {
            val channelType = channel.type
            val fee = channel.amount
            // For example, price 4.50 (scale 2) becomes 450 and tax 0.5 (scale 1) becomes 5; the
            // server receives only the digits, not the scale.
            val unscaledPrice = price.movePointRight(price.scale())
            val unscaledTax = tax.movePointRight(tax.scale())
            val unscaledFee = fee.movePointRight(fee.scale())
            val params = CheckoutParams<Unit>()
            params.productId = productId
            params.price = unscaledPrice
            params.tax = unscaledTax
            params.quantity = quantity
            params.channel = channelType
            params.fee = unscaledFee
            params.paymentCID = paymentCID
            params.data = null
            val response = try {
                // 表单字段名中的 "." 替换为 "_"
                val formParameters = Properties.encodeToStringMap(params)
                    .map { (key, value) -> key.replace(".", "_") to listOf(value) }
                    .toMap()
                // Sent to Api.ItemCreate.path; a thrown exception of any kind here becomes
                // NETWORK_ERROR.
                PaymentNet.client.submitForm(Api.ItemCreate.path, parametersOf(formParameters), false) {}
            } catch (e: Throwable) {
                Log.d("PaymentNet", "doRequest: $e", e)
                throw PaymentException(PaymentErrorCode.NETWORK_ERROR, e.message ?: "Unknown Exception")
            }
            val responseError = try {
                // Decoding as success first; a JsonConvertException falls through to the
                // failure-shape attempt.
                return response.body<Response.Success<PaymentResult<StripeSession.Card>>>().data
            } catch (e: JsonConvertException) {
                Log.d("PaymentNet", "doRequest: $e", e)
                try {
                    response.body<Response.Failed>().data
                } catch (e: JsonConvertException) {
                    ErrorResponse().apply {
                        message = "INTERNAL_SERVER_ERROR"
                        error = "INTERNAL_SERVER_ERROR"
                        description = "Serialization exception, perhaps you should upgrade your version of ExampleCheckout SDK."
                    }
                } catch (e: Throwable) {
                    ErrorResponse().apply {
                        message = "UNKNOWN"
                        error = "UNKNOWN"
                        description = e.message ?: "Unknown Exception"
                    }
                }
            }
            // 未知的错误码按错误名称归类
            val errorCode = try {
                // An unrecognized message name raises IllegalArgumentException, which hands
                // classification to the error name below.
                PaymentErrorCode.valueOf(responseError.message ?: "INTERNAL_SERVER_ERROR")
            } catch (e: IllegalArgumentException) {
                when (responseError.error) {
                    "access_denied" -> PaymentErrorCode.NOT_LOGIN
                    "invalid_time" -> PaymentErrorCode.TIME_NOT_SYNC
                    else -> PaymentErrorCode.INTERNAL_SERVER_ERROR
                }
            }
            // Always throws at this point, because every success path has already returned.
            throw PaymentException(errorCode, responseError.error + responseError.description)
        }

        companion object
    }

    companion object
}
