package testing

import androidx.startup.InitializationProvider
import app.payment.bean.OrderBase
import app.payment.bean.PaymentChannel
import app.payment.bean.PaymentResult
import app.payment.bean.Response
import app.tapsdk.LoginData
import app.tapsdk.TapSdkManager
import com.taptap.payment.sdk.net.bean.StripeSession
import com.taptap.payment.sdk.payments.BraintreePayment
import host.ConfigProvider
import host.HostProvider
import host.PaymentProvider
import host.UserProvider
import io.ktor.client.call.body
import io.ktor.client.request.forms.submitForm
import io.ktor.http.parametersOf
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import payment.Api
import payment.PaymentNet
import payment.server.PaymentServer

/**
 * Test plumbing (a JUnit rule, `@get:Rule val host = TestHost()`): per test, starts the payment server stand-in and
 * points `taptap.payment.server` at it, starts the manifest's startup provider (WorkManager, which the PayPal client
 * uses) as the system does, registers the host's provider stand-ins and fills them with a login
 * (LOGIN_ID/MAC_KEY, hmac-sha-256, also registered with the server), CLIENT_ID, DEVICE_ID and API; stops the server
 * and drops any temporary locale afterwards.
 */
class TestHost : ExternalResource() {
    companion object {
        const val LOGIN_ID = "user-1"
        const val MAC_KEY = "mac-key-1"
        const val CLIENT_ID = "client-1"
        const val DEVICE_ID = "device-1"
        const val API = 3
    }

    lateinit var server: PaymentServer
    lateinit var base: String

    override fun before() {
        server = PaymentServer()
        base = server.start()
        System.setProperty(PaymentNet.SERVER, base)
        val pkg = RuntimeEnvironment.getApplication().packageName
        Robolectric.setupContentProvider(InitializationProvider::class.java, "$pkg.androidx-startup") // WorkManager
        Robolectric.setupContentProvider(UserProvider::class.java, "$pkg.tap_user.provider")
        Robolectric.setupContentProvider(ConfigProvider::class.java, "$pkg.tap_config.provider")
        Robolectric.setupContentProvider(PaymentProvider::class.java, "$pkg.tap_payment.provider")
        HostProvider.values.clear()
        HostProvider.values += mapOf("client_id" to CLIENT_ID, "device_id" to DEVICE_ID, "api" to "$API")
        logIn("hmac-sha-256")
        TapSdkManager.setTempLocale(null)
    }

    override fun after() {
        server.stop()
        TapSdkManager.setTempLocale(null)
    }

    /** Logs the host in as [id] (the provider's current_user) and registers that login with the server. */
    fun logIn(algorithm: String?, id: String = LOGIN_ID, macKey: String = MAC_KEY) {
        server.addLogin(id, macKey, algorithm)
        HostProvider.values["current_user"] = Json.encodeToString(LoginData(id, macKey, algorithm))
    }

    /** Creates an order of [item] (quantity 1, channel "stripe") through the server's items/create: its (id, token). */
    fun createOrder(item: String): Pair<String, String> = runBlocking {
        val checkout = PaymentNet.checkout(item, 1)
        val fields = mapOf("item_id" to item, "price" to "${checkout.amount}", "tax" to "${checkout.tax}", "channel" to "stripe", "fee" to "0")
        val order = PaymentNet.client.submitForm(Api.ItemCreate.path, parametersOf(fields.mapValues { listOf(it.value) }))
            .body<Response.Success<PaymentResult<StripeSession>>>().data
        order.id to Json.parseToJsonElement(order.orderInfo!!).jsonObject.getValue("token").jsonPrimitive.content
    }

    /** The PayPal client token for paying [orderId], as BraintreePayment.queryOrder gets it from the server. */
    fun payPalToken(orderId: String): String = runBlocking {
        BraintreePayment().queryOrder(OrderBase().apply { id = orderId }, PaymentChannel.DefaultChannel().apply { type = "paypal" })
            .content.token!!
    }
}
