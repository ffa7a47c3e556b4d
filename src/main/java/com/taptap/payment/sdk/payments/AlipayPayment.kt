/*
 * The class runs an Alipay checkout in two phases. createOrder and queryOrder flatten request
 * objects into form fields, post them with the shared PaymentNet client, and return the decoded
 * success payload or turn a failure body into a PaymentException. verifyResult opens
 * AlipayActivity with the order URL through a launcher registered in attach, then waits on
 * errorChannel until the activity-result callback sends either a Throwable or null for success.
 * attach must run before any other call, because context, launcher, intent and coroutineScope are
 * lateinit and would otherwise throw UninitializedPropertyAccessException.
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
import bean.AliPayPassThrough
import app.payment.bean.PaymentChannel
import app.payment.bean.ErrorResponse
import com.taptap.payment.sdk.net.bean.CheckoutParams
import app.payment.bean.PaymentResult
import app.payment.bean.OrderBase
import com.taptap.payment.sdk.net.bean.QueryParams
import bean.PAY_TYPES
import app.payment.bean.Response
import app.payment.bean.OrderResult
import com.braintreepayments.api.BrowserSwitchException
import com.braintreepayments.api.UserCanceledException
import com.taptap.shadow.core.runtime.ShadowActivity
import errors.PaymentErrorCode
import errors.PaymentException
import io.ktor.serialization.JsonConvertException
import handler.BaseErrorHandler
import io.ktor.client.call.body
import io.ktor.client.request.forms.submitForm
import io.ktor.http.parametersOf
import java.math.BigDecimal
import java.net.MalformedURLException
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
 * Implements the Payment contract for the PAY_TYPES.ALIPAY session type; the network methods need
 * only context, while verifyResult needs everything set up by attach.
 */
class AlipayPayment : Payment<PAY_TYPES.ALIPAY> {
    /**
     * Used to build the return URL and passed to BaseErrorHandler when a session carries raw error
     * data.
     */
    private lateinit var context: ShadowActivity

    private lateinit var launcher: ActivityResultLauncher<Intent>
    private lateinit var coroutineScope: CoroutineScope
    private lateinit var intent: Intent

    /**
     * Created with no capacity, so each send waits for a matching receive; null means the activity
     * finished without an error.
     */
    private val errorChannel = Channel<Throwable?>()

    /**
     * requireActivity throws IllegalStateException when the fragment has no activity, so this must
     * be called once the fragment is attached to one.
     */
    fun attach(fragment: Fragment, coroutineScope: CoroutineScope) {
        this.context = fragment.requireActivity()

        register(fragment, coroutineScope)
    }

    private fun register(activityResultCaller: ActivityResultCaller, coroutineScope: CoroutineScope) {
        // A single Intent is built here and reused by every verifyResult call, which overwrites
        // its url and order extras each time.
        intent = Intent(context, AlipayActivity::class.java)
        this.coroutineScope = coroutineScope
        // AndroidX only allows registering before the fragment is started, so attach must run
        // during fragment creation and before any createOrder, queryOrder or verifyResult call.
        launcher =
            activityResultCaller.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                val throwable = result.data?.getSerializableExtra("error") as? Throwable
                // Sending on the unbuffered channel suspends until verifyResult receives, so it runs in a
                // coroutine instead of blocking the result callback.
                this.coroutineScope.launch(Dispatchers.IO) {
                    // With RESULT_OK, the optional "error" extra is forwarded, and its absence
                    // counts as success; any other result code, such as a back press, becomes
                    // PAYMENT_CANCEL.
                    if (result.resultCode == Activity.RESULT_OK) {
                        errorChannel.send(throwable)
                    } else {
                        errorChannel.send(PaymentException(PaymentErrorCode.PAYMENT_CANCEL, "Result not ok"))
                    }
                }
            }
    }

    companion object {
        fun getReturnUrl(context: Context): String {
            return "com.taptap.payment://${context.packageName}/alipay_cn/result"
        }
    }

    override val type = "alipay_cn"

    /**
     * Sends the order id, channel type and return URL, then decodes the response the same way as
     * createOrder.
     */
    override suspend fun queryOrder(order: OrderBase, channel: PaymentChannel): OrderResult<PAY_TYPES.ALIPAY> {
        val type = channel.type
        val passback = AliPayPassThrough().apply {
            returnUrl = getReturnUrl(context)
        }

        val orderRequest = QueryParams<AliPayPassThrough>().apply {
            orderId = order.id
            this.channel = type
            data = passback
        }

        val response = try {
            val client = PaymentNet.client
            val path = Api.OrderCreate.path
            // 表单字段名中的 "." 替换为 "_"
            val parameters = Properties.encodeToStringMap(orderRequest)
                .map { (key, value) -> key.replace(".", "_") to listOf(value) }
                .toMap()
            // Each flattened value becomes a one-element list, so a nested key such as
            // data.returnUrl is sent as data_returnUrl; passing false puts the parameters in a
            // form body instead of the query string.
            client.submitForm(path, parametersOf(parameters), false) {}
        } catch (e: Throwable) {
            Log.d("PaymentNet", "doRequest: $e", e)
            // Any exception raised while building or sending the request, not only I/O errors, is
            // reported as NETWORK_ERROR.
            throw PaymentException(PaymentErrorCode.NETWORK_ERROR, e.message ?: "Unknown Exception")
        }

        val failure = try {
            // A successful parse returns from the function here; only a JsonConvertException falls through to
            // build a failure, and the code after this block always throws.
            return response.body<Response.Success<OrderResult<PAY_TYPES.ALIPAY>>>().data
        } catch (e: JsonConvertException) {
            // The body is read again here, this time as the Failed shape that carries an
            // ErrorResponse.
            Log.d("PaymentNet", "doRequest: $e", e)
            // 按失败响应重新解析
            try {
                response.body<Response.Failed>().data
            } catch (e: JsonConvertException) {
                // Reached when the body matches neither the success shape nor the failure shape.
                ErrorResponse().apply {
                    message = "INTERNAL_SERVER_ERROR"
                    error = "INTERNAL_SERVER_ERROR"
                    description = "Serialization exception, perhaps you should upgrade your version of TapPayment SDK."
                }
            } catch (e: Throwable) {
                ErrorResponse().apply {
                    message = "UNKNOWN"
                    error = "UNKNOWN"
                    description = e.message ?: "Unknown Exception"
                }
            }
        }

        val errorCode = try {
            // The server message is first matched against enum constant names; a null message
            // falls back to INTERNAL_SERVER_ERROR.
            PaymentErrorCode.valueOf(failure.message ?: "INTERNAL_SERVER_ERROR")
        } catch (e: IllegalArgumentException) {
            // Used only when the message is not a constant name; for example, message "x" with
            // error "invalid_time" yields TIME_NOT_SYNC.
            when (failure.error) {
                "access_denied" -> PaymentErrorCode.NOT_LOGIN
                "invalid_time" -> PaymentErrorCode.TIME_NOT_SYNC
                else -> PaymentErrorCode.INTERNAL_SERVER_ERROR
            }
        }
        // The exception text is the error and description joined with no separator.
        throw PaymentException(errorCode, failure.error + failure.description)
    }

    /**
     * Posts a checkout request to the item-create path and returns the server's payment result,
     * whose session is later given to verifyResult.
     */
    override suspend fun createOrder(
        itemId: String,
        quantity: Int,
        price: BigDecimal,
        tax: BigDecimal,
        channel: PaymentChannel,
        extra: String
    ): PaymentResult<PAY_TYPES.ALIPAY> {
        val type = channel.type
        val fee = channel.amount
        val passback = AliPayPassThrough().apply {
            returnUrl = getReturnUrl(context)
        }

        // 金额以最小单位表示
        val unscaledPrice = price.movePointRight(price.scale())
        // Each amount shifts by its own scale, so 12.34 (scale 2) becomes 1234 and 5.0 (scale 1)
        // becomes 50.
        val unscaledTax = tax.movePointRight(tax.scale())
        val unscaledFee = fee.movePointRight(fee.scale())

        val itemRequest = CheckoutParams<AliPayPassThrough>().apply {
            this.productId = itemId
            this.price = unscaledPrice
            this.tax = unscaledTax
            this.quantity = quantity
            this.channel = type
            this.fee = unscaledFee
            // The caller's extra string is sent unchanged as paymentCID.
            this.paymentCID = extra
            data = passback
        }

        val response = try {
            val client = PaymentNet.client
            val path = Api.ItemCreate.path
            // 表单字段名中的 "." 替换为 "_"
            val parameters = Properties.encodeToStringMap(itemRequest)
                .map { (key, value) -> key.replace(".", "_") to listOf(value) }
                .toMap()
            client.submitForm(path, parametersOf(parameters), false) {}
        } catch (e: Throwable) {
            Log.d("PaymentNet", "doRequest: $e", e)
            throw PaymentException(PaymentErrorCode.NETWORK_ERROR, e.message ?: "Unknown Exception")
        }

        val failure = try {
            // As in queryOrder, a successful parse returns here and every fall-through path ends
            // in a throw.
            return response.body<Response.Success<PaymentResult<PAY_TYPES.ALIPAY>>>().data
        } catch (e: JsonConvertException) {
            Log.d("PaymentNet", "doRequest: $e", e)
            // 按失败响应重新解析
            try {
                response.body<Response.Failed>().data
            } catch (e: JsonConvertException) {
                ErrorResponse().apply {
                    message = "INTERNAL_SERVER_ERROR"
                    error = "INTERNAL_SERVER_ERROR"
                    description = "Serialization exception, perhaps you should upgrade your version of TapPayment SDK."
                }
            } catch (e: Throwable) {
                ErrorResponse().apply {
                    message = "UNKNOWN"
                    error = "UNKNOWN"
                    description = e.message ?: "Unknown Exception"
                }
            }
        }

        val errorCode = try {
            PaymentErrorCode.valueOf(failure.message ?: "INTERNAL_SERVER_ERROR")
        } catch (e: IllegalArgumentException) {
            when (failure.error) {
                "access_denied" -> PaymentErrorCode.NOT_LOGIN
                "invalid_time" -> PaymentErrorCode.TIME_NOT_SYNC
                else -> PaymentErrorCode.INTERNAL_SERVER_ERROR
            }
        }
        throw PaymentException(errorCode, failure.error + failure.description)
    }

    @Throws(MalformedURLException::class, PaymentException::class)
    override suspend fun verifyResult(
        order: OrderBase,
        session: PAY_TYPES.ALIPAY,
        channel: PaymentChannel
    ) {
        // Raw data on the session means the server already reported a failure, so this throws
        // before any activity is started.
        session?.raw?.let { raw ->
            val error = BaseErrorHandler.getErrorInfo(context, raw)
            throw PaymentException(PaymentErrorCode.PAYMENT_FAILED, error)
        }

        // 清理残留的支付结果
        var throwable = errorChannel.tryReceive().getOrNull()
        // tryReceive only succeeds when a sender is already waiting, so this clears sends left
        // over from an earlier launch; a pending null result also ends the loop.
        while (throwable != null) {
            throwable = errorChannel.tryReceive().getOrNull()
        }

        val url = session?.url
        if (url != null) {
            // Opens AlipayActivity with the payment URL and order id; its result comes back
            // through the callback registered in register.
            launcher.launch(
                intent.putExtra("url", url.toString())
                    .putExtra("order", order.id)
            )


            withContext(Dispatchers.IO) {
                // Waits until the result callback sends, without a timeout; the checks below map
                // UserCanceledException to PAYMENT_CANCEL, pass PaymentException through, and
                // report other errors as PAYMENT_FAILED.
                val error = errorChannel.receive()
                // 有异常则抛出
                if (error is UserCanceledException) {
                    Log.d("AlipayPayment", "onPay: $error", error)
                    throw PaymentException(PaymentErrorCode.PAYMENT_CANCEL, error.message ?: "")
                }
                if (error is BrowserSwitchException) {
                    Log.d("AlipayPayment", "onPay: $error", error)
                    throw PaymentException(PaymentErrorCode.PAYMENT_FAILED, error.message ?: "")
                }
                if (error is PaymentException) {
                    throw error
                }
                if (error != null) {
                    Log.d("AlipayPayment", "onPay: $error", error)
                    throw PaymentException(PaymentErrorCode.PAYMENT_FAILED, error.message ?: "")
                }
                // A null from the channel means success, so the method returns normally.
                Log.d("AlipayPayment", "onPay: success")
            }
            return
        }

        // Reached when the session or its URL is null, so there is nothing to launch.
        throw PaymentException(PaymentErrorCode.PAYMENT_FAILED, "Params is null")
    }

}
