package payment

import android.util.Log
import app.payment.bean.CheckoutRequest
import app.payment.bean.CheckoutResponse
import app.payment.bean.PaymentChannel
import app.payment.bean.Region
import app.payment.bean.RegionsListResponse
import app.payment.bean.RegionsUpdateRequest
import app.payment.bean.Response
import app.tapsdk.TapSdkManager
import errors.PaymentErrorCode
import errors.PaymentException
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.plugin
import io.ktor.client.request.forms.submitForm
import io.ktor.http.HttpHeaders
import io.ktor.http.parametersOf
import io.ktor.serialization.JsonConvertException
import io.ktor.serialization.kotlinx.json.json
import java.net.URL
import kotlinx.serialization.json.Json
import kotlinx.serialization.properties.Properties
import kotlinx.serialization.properties.encodeToStringMap

object PaymentNet {

    /**
     * The setting (a system property) that holds the payment server's base address, e.g. "http://127.0.0.1:8080/".
     */
    const val SERVER = "taptap.payment.server"

    /** The project's Json: it knows the channel types ([PaymentChannel.module]). */
    val json = Json { serializersModule = PaymentChannel.module }

    val client: HttpClient = HttpClient(OkHttp) {
        install(ContentNegotiation) {
            json(json)
        }
        defaultRequest {
            url(System.getProperty(SERVER) ?: throw IllegalStateException("$SERVER is not set"))
        }
    }.apply {
        // Each request carries the host's client, device and language, signed with the login's MAC key.
        plugin(HttpSend).intercept { request ->
            TapSdkManager.signRequest(request.method.value, URL(request.url.buildString()))?.let {
                request.headers[HttpHeaders.Authorization] = it
            }
            request.headers["X-Client-Id"] = TapSdkManager.getClientId() ?: ""
            request.headers["X-Device-Id"] = TapSdkManager.deviceId
            request.headers[HttpHeaders.AcceptLanguage] = TapSdkManager.getLanguage()
            execute(request)
        }
    }

    suspend fun checkout(productCode: String, quantity: Int): CheckoutResponse = request(Api.Checkout, fields(CheckoutRequest().apply {
        goodsOpenId = productCode
        this.quantity = quantity
    }))

    /**
     * Checks the product out again with the server's defaults: without a quantity, the server keeps the user's last one.
     */
    suspend fun checkoutDefault(productCode: String): CheckoutResponse = request(Api.Checkout, fields(CheckoutRequest().apply {
        goodsOpenId = productCode
    }) - "quantity")

    object RegionsApi {
        suspend fun list(): RegionsListResponse = request(Api.RegionsList, mapOf())

        suspend fun update(regionId: String): Region = request(Api.RegionsUpdate, fields(RegionsUpdateRequest().apply {
            this.regionId = regionId
        }))
    }

    /**
     * A request bean as form fields: nested keys are joined with "_" instead of ".".
     */
    internal inline fun <reified Req> fields(request: Req): Map<String, String> =
        Properties.encodeToStringMap(request).mapKeys { (key, _) -> key.replace(".", "_") }


    /**
     * Posts the form [fields] and decodes the reply's data; a failed reply becomes its PaymentException, a request that
     * gets no reply a NETWORK_ERROR.
     */
    internal suspend inline fun <reified Resp> request(api: Api, fields: Map<String, String>): Resp {
        val response = try {
            client.submitForm(api.path, parametersOf(fields.mapValues { (_, value) -> listOf(value) }), false)
        } catch (e: Throwable) {
            Log.d("PaymentNet", "request: $e", e)
            throw PaymentException(PaymentErrorCode.NETWORK_ERROR, e.message ?: "Unknown Exception")
        }
        try {
            return response.body<Response.Success<Resp>>().data
        } catch (e: JsonConvertException) {
            val failure = try {
                response.body<Response.Failed>().data
            } catch (t: Throwable) {
                throw PaymentException(PaymentErrorCode.INTERNAL_SERVER_ERROR, t.message)
            }
            val code = try {
                PaymentErrorCode.valueOf(failure.message)
            } catch (unknownCode: IllegalArgumentException) {
                when (failure.error) {
                    "access_denied" -> PaymentErrorCode.NOT_LOGIN
                    "invalid_time" -> PaymentErrorCode.TIME_NOT_SYNC
                    else -> PaymentErrorCode.INTERNAL_SERVER_ERROR
                }
            }
            throw PaymentException(code, failure.error + failure.description)
        }
    }
}
