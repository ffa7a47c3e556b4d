package com.taptap.payment.sdk.payments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import app.payment.bean.ErrorResponse
import app.payment.bean.OrderBase
import app.payment.bean.OrderResult
import app.payment.bean.PaymentChannel
import app.payment.bean.PaymentResult2
import app.payment.bean.Response
import bean.PAY_TYPES
import com.taptap.payment.sdk.net.bean.CheckoutParams
import com.taptap.payment.sdk.net.bean.QueryParams
import errors.PaymentErrorCode
import errors.PaymentException
import io.ktor.client.call.body
import io.ktor.client.request.forms.submitForm
import io.ktor.http.parametersOf
import io.ktor.serialization.JsonConvertException
import java.math.BigDecimal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.properties.Properties
import kotlinx.serialization.properties.encodeToStringMap
import payment.Api
import payment.PaymentNet

/**
 * PayPal through Braintree: the order's content is the client token that BraintreeActivity starts the flow with.
 */
class BraintreePayment : Payment<PAY_TYPES.BRAINTREE> {
    override val type = "paypal"

    private lateinit var context: Context
    private lateinit var launcher: ActivityResultLauncher<Intent>

    /** Rendezvous channel from the activity result to the waiting verifyResult; null means paid. */
    private val errorChannel = Channel<Throwable?>()

    /** Must run while the fragment is created, as AndroidX registers result launchers only then. */
    fun attach(fragment: Fragment, coroutineScope: CoroutineScope) {
        context = fragment.requireActivity()
        launcher = fragment.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val error = result.data?.getSerializableExtra("error") as? Throwable
            coroutineScope.launch(Dispatchers.IO) {
                errorChannel.send(if (result.resultCode == Activity.RESULT_OK) error
                    else PaymentException(PaymentErrorCode.PAYMENT_CANCEL, "Result not ok"))
            }
        }
    }

    override suspend fun queryOrder(order: OrderBase, channel: PaymentChannel): OrderResult<PAY_TYPES.BRAINTREE> =
        request(Api.OrderCreate, QueryParams<Unit>().apply {
            orderId = order.id
            this.channel = channel.type
        })

    override suspend fun createOrder(
        item: String,
        quantity: Int,
        price: BigDecimal,
        amount: BigDecimal,
        channel: PaymentChannel,
        currency: String
    ): PaymentResult2<PAY_TYPES.BRAINTREE> = request(Api.ItemCreate, CheckoutParams<Unit>().apply {
        // 金额以最小单位表示
        productId = item
        this.price = price.movePointRight(price.scale())
        tax = amount.movePointRight(amount.scale())
        this.quantity = quantity
        this.channel = channel.type
        fee = channel.amount.movePointRight(channel.amount.scale())
        paymentCID = currency
    })

    override suspend fun verifyResult(order: OrderBase, content: PAY_TYPES.BRAINTREE, channel: PaymentChannel) {
        launcher.launch(Intent(context, BraintreeActivity::class.java)
            .putExtra("order", order.id)
            .putExtra("token", content.token)
            .putExtra("launch", true))
        val error = withContext(Dispatchers.IO) { errorChannel.receive() }
        if (error is PaymentException) throw error
        if (error != null) throw PaymentException(PaymentErrorCode.PAYMENT_FAILED, error.message ?: "")
    }

    /** Posts [params] as form fields ("." becomes "_") and maps a failed reply as AlipayPayment does. */
    private suspend inline fun <reified P, reified R> request(api: Api, params: P): R {
        val response = try {
            PaymentNet.client.submitForm(api.path, parametersOf(Properties.encodeToStringMap(params)
                .map { (key, value) -> key.replace(".", "_") to listOf(value) }.toMap()), false) {}
        } catch (e: Throwable) {
            Log.d("PaymentNet", "doRequest: $e", e)
            throw PaymentException(PaymentErrorCode.NETWORK_ERROR, e.message ?: "Unknown Exception")
        }
        val failure = try {
            return response.body<Response.Success<R>>().data
        } catch (e: JsonConvertException) {
            try {
                response.body<Response.Failed>().data
            } catch (e: Throwable) {
                ErrorResponse().apply {
                    message = "INTERNAL_SERVER_ERROR"
                    error = "INTERNAL_SERVER_ERROR"
                    description = e.message ?: "Unknown Exception"
                }
            }
        }
        val errorCode = try {
            PaymentErrorCode.valueOf(failure.message)
        } catch (e: IllegalArgumentException) {
            when (failure.error) {
                "access_denied" -> PaymentErrorCode.NOT_LOGIN
                "invalid_time" -> PaymentErrorCode.TIME_NOT_SYNC
                else -> PaymentErrorCode.INTERNAL_SERVER_ERROR
            }
        }
        throw PaymentException(errorCode, failure.error + failure.description)
    }
}
