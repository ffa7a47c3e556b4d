/*
 * Runs payment calls as HTTP form requests and reports each result through a callback. Consume,
 * item query and order query each launch a coroutine on the IO dispatcher, build a request bean
 * and pass it to doRequest, which sends it to the endpoint's path and decodes a success or failure
 * envelope. Results are converted and handed to the callback; a PaymentException goes through
 * toError and any other throwable becomes an UNKNOWN error. The account and local-data methods
 * delegate to TapSdkManager, and close ends the whole process.
 */
package app.payment.dynamic

import android.content.Context
import android.util.Log
import app.payment.bean.ErrorResponse
import app.payment.bean.ItemsQueryRequest
import app.payment.bean.ItemsQueryResponse
import app.payment.bean.OrderQueryRequest
import app.payment.bean.OrderQueryResponse
import app.payment.bean.Response
import app.payment.bean.VerifyRequest
import app.payment.bean.VerifyResponse
import app.payment.callback.ConsumeOrderCallback
import app.payment.callback.QueryItemsCallback
import app.payment.callback.QueryOrderCallback
import errors.PaymentErrorCode
import errors.PaymentException
import app.payment.service.PaymentService.PaymentApi
import app.tapsdk.TapSdkManager
import com.taptap.payment.api.ITapPayment
import com.taptap.payment.api.bean.Item
import io.ktor.client.call.body
import io.ktor.client.request.forms.submitForm
import io.ktor.http.parametersOf
import io.ktor.serialization.JsonConvertException
import java.util.LinkedList
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.properties.Properties
import kotlinx.serialization.properties.encodeToStringMap
import payment.Api
import payment.PaymentNet

open class PaymentGateway(private val context: Context) : PaymentApi() {

    override fun close() {
        // Status 0 ends the whole process, so no code after a close call runs.
        exitProcess(0)
    }

    override fun consumeOrder(id: String, token: String, callback: ConsumeOrderCallback) {
        // A new scope is made per call and its job is not kept, so the request cannot be cancelled
        // here and the callback runs on an IO thread.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                callback.onSuccess(
                    doRequest<VerifyRequest, VerifyResponse>(Api.OrderConsume, VerifyRequest().apply {
                        this.id = id
                        this.token = token
                    }, false).toOrder()
                )
            } catch (e: PaymentException) {
                callback.onError(e.toError())
            } catch (t: Throwable) {
                callback.onError(ITapPayment.Error(ITapPayment.Error.Code.UNKNOWN, t.message))
            }
        }
    }

    override fun queryItems(id: String?, ids: Array<String>, callback: QueryItemsCallback) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val linkedList = LinkedList<Item>()
                doRequest<ItemsQueryRequest, ItemsQueryResponse>(Api.ItemQuery, ItemsQueryRequest().apply {
                    this.ids = ids.toList()
                }, true).list!!.forEach { data ->
                    linkedList.add(data.toItem())
                }
                callback.onSuccess(linkedList.toTypedArray())
            } catch (e: PaymentException) {
                callback.onError(e.toError())
            } catch (t: Throwable) {
                callback.onError(ITapPayment.Error(ITapPayment.Error.Code.UNKNOWN, t.message))
            }
        }
    }

    override fun queryOrder(id: String, callback: QueryOrderCallback) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                callback.onSuccess(
                    doRequest<OrderQueryRequest, OrderQueryResponse>(Api.OrderQuery, OrderQueryRequest().apply {
                        this.id = id
                    }, true).toOrder()
                )
            } catch (e: PaymentException) {
                callback.onError(e.toError())
            } catch (t: Throwable) {
                callback.onError(ITapPayment.Error(ITapPayment.Error.Code.UNKNOWN, t.message))
            }
        }
    }

    override fun setAccountId(accountId: String?) {
        // The account id is passed on unchanged, including null.
        TapSdkManager.setTempLocale(accountId)
    }

    override fun clearLocalData() {
        TapSdkManager.clearClientId()
        TapSdkManager.clearLoginUser()
    }

    private suspend inline fun <reified Req, reified Resp> doRequest(
        api: Api,
        request: Req,
        encodeInQuery: Boolean
    ): Resp {
        // Request fields become form parameters, with dots in keys replaced by underscores
        val response = try {
            // Properties writes nested fields with dotted keys, so a key such as a.b is sent as
            // a_b, and each value is wrapped as a single-item list.
            PaymentNet.client.submitForm(
                api.path,
                parametersOf(
                    Properties.encodeToStringMap(request)
                        .map { (key, value) -> key.replace(".", "_") to listOf(value) }
                        .toMap()
                ),
                encodeInQuery
            ) {}
        } catch (e: Throwable) {
            Log.d("PaymentNet", "doRequest: $e", e)
            // Every exception from sending, not only connection failures, becomes NETWORK_ERROR.
            throw PaymentException(PaymentErrorCode.NETWORK_ERROR, e.message ?: "Unknown Exception")
        }
        // The success envelope is tried first; only a JsonConvertException falls through to error
        // parsing, and any other decode exception leaves doRequest as is.
        val success = try {
            response.body<Response.Success<Resp>>()
        } catch (e: JsonConvertException) {
            Log.d("PaymentNet", "doRequest: $e", e)
            // The body is not a success response, so read it as an error response
            val failure = try {
                response.body<Response.Failed>().data
            } catch (parseError: JsonConvertException) {
                // This is used when the body fits neither the success nor the failure envelope.
                ErrorResponse().apply {
                    message = "INTERNAL_SERVER_ERROR"
                    error = "Serialization exception, perhaps you should upgrade your version of TapPayment SDK."
                    description = ""
                }
            } catch (t: Throwable) {
                ErrorResponse().apply {
                    message = "UNKNOWN"
                    error = t.message ?: "Unknown Exception"
                    description = ""
                }
            }
            val code = try {
                // The server message is taken as an enum name, so a message of NOT_LOGIN maps
                // straight to that code, and a null message gives INTERNAL_SERVER_ERROR.
                PaymentErrorCode.valueOf(failure.message ?: "INTERNAL_SERVER_ERROR")
            } catch (unknownCode: IllegalArgumentException) {
                // When the message is no enum name, the error field decides: with message foo and
                // error invalid_time, the code is TIME_NOT_SYNC.
                when (failure.error) {
                    "access_denied" -> PaymentErrorCode.NOT_LOGIN
                    "invalid_time" -> PaymentErrorCode.TIME_NOT_SYNC
                    else -> PaymentErrorCode.INTERNAL_SERVER_ERROR
                }
            }
            // Error and description are joined with no separator between them.
            throw PaymentException(code, failure.error + failure.description)
        }
        return success.data
    }
}
