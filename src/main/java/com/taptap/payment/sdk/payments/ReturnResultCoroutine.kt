/*
 * Confirms an order after a web payment returns and hands the outcome to ReturnResultMain on the
 * main thread. returnResult wraps the view model's order id and the params string in an
 * OrderConfirmRequest, flattens it into form fields and posts it to the result endpoint. It then
 * reads the reply as a success body or, failing that, as an error body. Network, parsing, server
 * errors and a message in the confirmed content all end up as one Throwable, which stays null when
 * nothing failed. The view model must hold an order id before the call.
 */
package com.taptap.payment.sdk.payments

import android.util.Log
import app.payment.bean.ErrorResponse
import app.payment.bean.OrderConfirmRequest
import bean.OrderConfirmResult
import app.payment.bean.OrderResult
import app.payment.bean.Response
import bean.ReturnParams
import errors.PaymentErrorCode
import errors.PaymentException
import io.ktor.serialization.JsonConvertException
import io.ktor.client.call.body
import io.ktor.client.request.forms.submitForm
import io.ktor.http.parametersOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.properties.Properties
import kotlinx.serialization.properties.encodeToStringMap
import payment.Api
import payment.PaymentNet
import util.LocalizeMapUtil
import web.LoadStateViewModel

internal class ReturnResultCoroutine(
    private val viewModel: LoadStateViewModel,
    private val params: String,
    private val activity: BraintreeWebActivity,
) {

    suspend fun returnResult() {
        var paymentException: Throwable? = null

        try {
            // A null orderId throws here, and the outer catch reports that exception.
            val orderId = viewModel.orderId!!
            val returnParams = ReturnParams().also {
                it.payload = params
            }
            val confirmRequest = OrderConfirmRequest<ReturnParams>().also {
                it.id = orderId
                it.params = returnParams
            }

            val response = try {
                val client = PaymentNet.client
                val path = Api.ReturnResult.path
                // Nested property keys are sent with '_' instead of '.'
                val formParameters = parametersOf(
                    Properties.encodeToStringMap(confirmRequest).map { (key, value) ->
                        key.replace(".", "_") to listOf(value)
                    }.toMap()
                )
                // With encodeInQuery false, the fields go in the request body rather than the URL.
                client.submitForm(path, formParameters, false)
            } catch (e: Throwable) {
                Log.d("PaymentNet", "doRequest: $e", e)
                // Any transport failure becomes NETWORK_ERROR, which the outer catch then keeps.
                throw PaymentException(PaymentErrorCode.NETWORK_ERROR, e.message ?: "Unknown Exception")
            }

            val success = try {
                // Only a JsonConvertException takes the error path; other failures reach the outer
                // catch unchanged.
                response.body<Response.Success<OrderResult<OrderConfirmResult?>>>()
            } catch (e: JsonConvertException) {
                Log.d("PaymentNet", "doRequest: $e", e)
                // The body was not a success response, so read it as an error response
                val errorResponse = try {
                    response.body<Response.Failed>().data
                } catch (e: JsonConvertException) {
                    ErrorResponse().apply {
                        message = "INTERNAL_SERVER_ERROR"
                        error = "INTERNAL_SERVER_ERROR"
                        description =
                            "Serialization exception, perhaps you should upgrade your version of TapPayment SDK."
                    }
                } catch (e: Throwable) {
                    ErrorResponse().apply {
                        message = "UNKNOWN"
                        error = "UNKNOWN"
                        description = e.message ?: "Unknown Exception"
                    }
                }

                val errorCode = try {
                    // A null message gives INTERNAL_SERVER_ERROR. A message that names no constant
                    // falls back to the error field; for example, error "invalid_time" maps to
                    // TIME_NOT_SYNC.
                    PaymentErrorCode.valueOf(errorResponse.message ?: "INTERNAL_SERVER_ERROR")
                } catch (e: IllegalArgumentException) {
                    when (errorResponse.error) {
                        "access_denied" -> PaymentErrorCode.NOT_LOGIN
                        "invalid_time" -> PaymentErrorCode.TIME_NOT_SYNC
                        else -> PaymentErrorCode.INTERNAL_SERVER_ERROR
                    }
                }
                // Error and description are joined with no separator between them.
                throw PaymentException(
                    errorCode,
                    "${errorResponse.error}${errorResponse.description}",
                )
            }

            // A confirmed order whose content carries a message is still a failure, reported with
            // that message localized for the activity; no content or no message leaves the
            // exception null.
            val data = success.data.content
            if (data != null) {
                val message = data.message
                if (message != null) {
                    paymentException = PaymentException(
                        PaymentErrorCode.PAYMENT_FAILED,
                        LocalizeMapUtil.map(activity, message),
                    )
                }
            }

        } catch (e: Throwable) {
            paymentException = e
        }

        // Every path above, failures included, reaches this call, so the result is always
        // delivered on the main dispatcher.
        withContext(Dispatchers.Main) {
            ReturnResultMain(activity, paymentException).invoke()
        }

    }
}
