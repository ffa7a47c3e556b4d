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
import com.taptap.payment.sdk.R
import com.taptap.payment.sdk.exception.PaymentErrorCode
import com.taptap.payment.sdk.exception.PaymentException
import com.taptap.payment.sdk.net.Api
import payment.PaymentNet
import com.taptap.payment.sdk.net.bean.CHANNEL
import com.taptap.payment.sdk.net.bean.CheckoutParams
import com.taptap.payment.sdk.net.bean.CheckoutResult
import app.payment.bean.OrderBase
import app.payment.bean.OrderResult
import app.payment.bean.PaymentResult2
import com.taptap.payment.sdk.net.bean.QueryParams
import com.taptap.payment.sdk.net.bean.RESPONSE
import com.taptap.payment.sdk.net.bean.ResponseError
import com.taptap.payment.sdk.net.bean.StripeSession
import fa.e_2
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
 * Base for Stripe payments. attach() must run before pay(), because context, intent and the result
 * launcher are lateinit and are set only there.
 */
abstract class StripePayment<CONTENT> : Payment<CONTENT> {

    protected lateinit var context: Context

    private lateinit var intent: Intent
    private lateinit var coroutineScope: CoroutineScope
    private lateinit var resultLauncher: ActivityResultLauncher<Intent>

    /**
     * This is a rendezvous channel. The result callback's send waits until a pay call receives. A
     * null element means success and a non-null element is thrown by the waiting pay call. Because
     * one channel is shared, keep at most one payment pending at a time.
     */
    private val errorChannel = Channel<Throwable?>()
    private fun registerResult(
        activityResultCaller: ActivityResultCaller,
        coroutineScope: CoroutineScope,
    ) {
        intent = Intent(context, StripeActivity::class.java)
        this.coroutineScope = coroutineScope
        // AndroidX requires registerForActivityResult to be called before the fragment is started,
        // so attach() belongs in early setup such as onCreate.
        resultLauncher =
            activityResultCaller.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                val exception = result.data?.getSerializableExtra("error") as? Throwable
                // The send suspends until a receiver is ready, so it runs in its own coroutine
                // rather than blocking the main-thread callback.
                coroutineScope.launch(Dispatchers.IO) {
                    // 成功时传回页面给出的错误（可能为空），否则视为取消
                    if (result.resultCode == Activity.RESULT_OK) {
                        errorChannel.send(exception)
                    } else {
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
     * Pins the context to this fragment's context, which is later used for the Stripe
     * configuration and error strings.
     */
    fun attach(fragment: Fragment, coroutineScope: CoroutineScope) {
        context = fragment.requireContext()
        registerResult(fragment, coroutineScope)
    }

    protected suspend fun payWithCard(session: StripeSession, params: CardParams) {
        // Both publishableKey and clientSecret must be non-null, or this throws
        // NullPointerException before anything is launched.
        PaymentConfiguration.init(context.applicationContext, session.publishableKey!!)
        val paymentMethodCreateParams = PaymentMethodCreateParams.createCard(params)
        val params = ConfirmPaymentIntentParams
            .createWithPaymentMethodCreateParams(paymentMethodCreateParams, session.clientSecret!!)
        withContext(Dispatchers.IO) {
            // The same Intent instance is reused for every payment. putExtra overwrites "params"
            // and "publishableKey" on each call.
            intent.putExtra("params", params)
            intent.putExtra("publishableKey", session.publishableKey)
            resultLauncher.launch(intent)
            // Suspends until the activity result arrives. It returns normally only when the page
            // reported RESULT_OK without an error.
            errorChannel.receive()?.let { throw it }
        }
    }

    protected suspend fun payWithSavedCard(session: StripeSession.Card, paymentMethod: String) {
        PaymentConfiguration.init(context.applicationContext, session.publishableKey!!)
        val params = ConfirmPaymentIntentParams.createWithPaymentMethodId(
            paymentMethod, session.clientSecret!!
        )
        withContext(Dispatchers.IO) {
            intent.putExtra("params", params)
            intent.putExtra("publishableKey", session.publishableKey)
            resultLauncher.launch(intent)
            errorChannel.receive()?.let { throw it }
        }
    }

    /**
     * 全新
     */
    class NewPayment : StripePayment<StripeSession>() {
        override fun getType(): String {
            return "stripe"
        }

        /**
         * The channel must be a CHANNEL.STRIPE, or the cast throws ClassCastException. content
         * must also be non-null.
         */
        @Throws(PaymentException::class)
        override suspend fun pay(
            payment: OrderBase,
            content: StripeSession?,
            channel: CHANNEL
        ) {
            // A missing cardParams provider, or one that returns null, fails the payment with the
            // localized invalid-card message.
            val cardParams = (channel as CHANNEL.STRIPE).cardParams?.invoke()
                ?: throw PaymentException(
                    PaymentErrorCode.PAYMENT_FAILED,
                    context.getString(
                        R.string.purchase_input_card_invalid
                    )
                )
            payWithCard(content!!, cardParams)
        }

        override suspend fun queryOrder(
            payment: OrderBase,
            channel: CHANNEL
        ): OrderResult<StripeSession> {
            val channelType = channel.type
            val params = QueryParams<Unit>()
            params.orderId = payment.id
            params.channel = channelType
            params.data = null
            // Any failure while sending the request is reported as NETWORK_ERROR.
            val response = try {
                // 表单字段名中的 "." 替换为 "_"
                val formParameters = Properties.encodeToStringMap(params)
                    .map { (key, value) -> key.replace(".", "_") to listOf(value) }
                    .toMap()
                // parametersOf expects a list of values per key, so each flattened value is
                // wrapped in a single-element list.
                PaymentNet.client.submitForm(Api.Query.path, parametersOf(formParameters), false) {}
            } catch (e: Throwable) {
                Log.d("PaymentNet", "doRequest: $e", e)
                throw PaymentException(PaymentErrorCode.NETWORK_ERROR, e.message ?: "Unknown Exception")
            }
            val responseError = try {
                // This return leaves queryOrder with the decoded data. Only a body that cannot be
                // read as a success falls through to the error mapping below.
                return response.body<RESPONSE.SUCCESS<OrderResult<StripeSession>>>().data
            } catch (e: e_2) {
                Log.d("PaymentNet", "doRequest: $e", e)
                try {
                    response.body<RESPONSE.FAILED>().data
                } catch (e: e_2) {
                    // When neither the success shape nor the failure shape can be read, the error
                    // is synthesized so the caller still gets a PaymentException.
                    ResponseError().apply {
                        error = "INTERNAL_SERVER_ERROR"
                        errorDescription = "Serialization exception, perhaps you should upgrade your version of ExampleCheckout SDK."
                    }
                } catch (e: Throwable) {
                    ResponseError().apply {
                        error = "UNKNOWN"
                        errorDescription = e.message ?: "Unknown Exception"
                    }
                }
            }
            // 未知的错误码按错误名称归类
            val errorCode = try {
                // A null code maps to INTERNAL_SERVER_ERROR. A code that is not a PaymentErrorCode
                // constant throws, and the catch below classifies it instead.
                PaymentErrorCode.valueOf(responseError.code ?: "INTERNAL_SERVER_ERROR")
            } catch (e: IllegalArgumentException) {
                when (responseError.error) {
                    "access_denied" -> PaymentErrorCode.NOT_LOGIN
                    "invalid_time" -> PaymentErrorCode.TIME_NOT_SYNC
                    else -> PaymentErrorCode.INTERNAL_SERVER_ERROR
                }
            }
            // The message joins error and errorDescription with no separator. For example,
            // "access_denied" and "token expired" give "access_deniedtoken expired".
            throw PaymentException(errorCode, responseError.error + responseError.errorDescription)
        }

        override suspend fun createOrder(
            productId: String,
            quantity: Int,
            price: BigDecimal,
            tax: BigDecimal,
            channel: CHANNEL,
            paymentCID: String
        ): PaymentResult2<StripeSession> {
            val channelType = channel.type
            val fee = channel.fee
            // Sends the unscaled integer value. For example, 12.34 (scale 2) becomes 1234, while
            // 12.3 (scale 1) becomes 123. Callers must pass amounts already at the scale the
            // server expects.
            val unscaledPrice = price.movePointRight(price.scale())
            val unscaledTax = tax.movePointRight(tax.scale())
            val unscaledFee = fee.movePointRight(fee.scale())
            // data is set to null, so only the top-level fields listed here are encoded.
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
                PaymentNet.client.submitForm(Api.Checkout.path, parametersOf(formParameters), false) {}
            } catch (e: Throwable) {
                Log.d("PaymentNet", "doRequest: $e", e)
                throw PaymentException(PaymentErrorCode.NETWORK_ERROR, e.message ?: "Unknown Exception")
            }
            val responseError = try {
                return response.body<RESPONSE.SUCCESS<CheckoutResult<StripeSession>>>().data
            } catch (e: e_2) {
                Log.d("PaymentNet", "doRequest: $e", e)
                try {
                    response.body<RESPONSE.FAILED>().data
                } catch (e: e_2) {
                    ResponseError().apply {
                        error = "INTERNAL_SERVER_ERROR"
                        errorDescription = "Serialization exception, perhaps you should upgrade your version of ExampleCheckout SDK."
                    }
                } catch (e: Throwable) {
                    ResponseError().apply {
                        error = "UNKNOWN"
                        errorDescription = e.message ?: "Unknown Exception"
                    }
                }
            }
            // 未知的错误码按错误名称归类
            val errorCode = try {
                PaymentErrorCode.valueOf(responseError.code ?: "INTERNAL_SERVER_ERROR")
            } catch (e: IllegalArgumentException) {
                when (responseError.error) {
                    "access_denied" -> PaymentErrorCode.NOT_LOGIN
                    "invalid_time" -> PaymentErrorCode.TIME_NOT_SYNC
                    else -> PaymentErrorCode.INTERNAL_SERVER_ERROR
                }
            }
            throw PaymentException(errorCode, responseError.error + responseError.errorDescription)
        }

        companion object
    }

    /**
     * 刷卡
     */
    class CardPayment : StripePayment<StripeSession.Card>() {
        override fun getType(): String {
            return "stripe_card"
        }

        override suspend fun pay(
            payment: OrderBase,
            content: StripeSession.Card?,
            channel: CHANNEL
        ) {
            // The channel must be a CHANNEL.STRIPE.CARD, and content must be non-null.
            val stripeCardChannel = channel as CHANNEL.STRIPE.CARD
            val session = content!!
            // The saved payment method id must be present, or this throws NullPointerException.
            val paymentMethodId = stripeCardChannel.params.id!!
            payWithSavedCard(session, paymentMethodId)
        }

        /**
         * Uses the same request and error mapping as NewPayment.queryOrder; only the decoded
         * session type differs. Changes to one should be mirrored in the other.
         */
        override suspend fun queryOrder(
            payment: OrderBase,
            channel: CHANNEL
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
                PaymentNet.client.submitForm(Api.Query.path, parametersOf(formParameters), false) {}
            } catch (e: Throwable) {
                Log.d("PaymentNet", "doRequest: $e", e)
                throw PaymentException(PaymentErrorCode.NETWORK_ERROR, e.message ?: "Unknown Exception")
            }
            val responseError = try {
                return response.body<RESPONSE.SUCCESS<OrderResult<StripeSession.Card>>>().data
            } catch (e: e_2) {
                Log.d("PaymentNet", "doRequest: $e", e)
                try {
                    response.body<RESPONSE.FAILED>().data
                } catch (e: e_2) {
                    ResponseError().apply {
                        error = "INTERNAL_SERVER_ERROR"
                        errorDescription = "Serialization exception, perhaps you should upgrade your version of ExampleCheckout SDK."
                    }
                } catch (e: Throwable) {
                    ResponseError().apply {
                        error = "UNKNOWN"
                        errorDescription = e.message ?: "Unknown Exception"
                    }
                }
            }
            // 未知的错误码按错误名称归类
            val errorCode = try {
                PaymentErrorCode.valueOf(responseError.code ?: "INTERNAL_SERVER_ERROR")
            } catch (e: IllegalArgumentException) {
                when (responseError.error) {
                    "access_denied" -> PaymentErrorCode.NOT_LOGIN
                    "invalid_time" -> PaymentErrorCode.TIME_NOT_SYNC
                    else -> PaymentErrorCode.INTERNAL_SERVER_ERROR
                }
            }
            throw PaymentException(errorCode, responseError.error + responseError.errorDescription)
        }

        /**
         * Uses the same amount scaling, request and error mapping as NewPayment.createOrder; only
         * the decoded session type differs. Keep both in step.
         */
        override suspend fun createOrder(
            productId: String,
            quantity: Int,
            price: BigDecimal,
            tax: BigDecimal,
            channel: CHANNEL,
            paymentCID: String
        ): PaymentResult2<StripeSession.Card> {
            val channelType = channel.type
            val fee = channel.fee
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
                PaymentNet.client.submitForm(Api.Checkout.path, parametersOf(formParameters), false) {}
            } catch (e: Throwable) {
                Log.d("PaymentNet", "doRequest: $e", e)
                throw PaymentException(PaymentErrorCode.NETWORK_ERROR, e.message ?: "Unknown Exception")
            }
            val responseError = try {
                return response.body<RESPONSE.SUCCESS<CheckoutResult<StripeSession.Card>>>().data
            } catch (e: e_2) {
                Log.d("PaymentNet", "doRequest: $e", e)
                try {
                    response.body<RESPONSE.FAILED>().data
                } catch (e: e_2) {
                    ResponseError().apply {
                        error = "INTERNAL_SERVER_ERROR"
                        errorDescription = "Serialization exception, perhaps you should upgrade your version of ExampleCheckout SDK."
                    }
                } catch (e: Throwable) {
                    ResponseError().apply {
                        error = "UNKNOWN"
                        errorDescription = e.message ?: "Unknown Exception"
                    }
                }
            }
            // 未知的错误码按错误名称归类
            val errorCode = try {
                PaymentErrorCode.valueOf(responseError.code ?: "INTERNAL_SERVER_ERROR")
            } catch (e: IllegalArgumentException) {
                when (responseError.error) {
                    "access_denied" -> PaymentErrorCode.NOT_LOGIN
                    "invalid_time" -> PaymentErrorCode.TIME_NOT_SYNC
                    else -> PaymentErrorCode.INTERNAL_SERVER_ERROR
                }
            }
            throw PaymentException(errorCode, responseError.error + responseError.errorDescription)
        }

        companion object
    }

    companion object
}
