/*
 * Robolectric tests that drive PaymentGateway against the TestHost rule's server and host data,
 * turning each callback-style call into a blocking result. await completes a CompletableFuture
 * from either onSuccess or onError and waits up to ten seconds. Each helper therefore returns the
 * success value or the ITapPayment.Error, and code extracts that error's code. The tests cover
 * order queries, consumption before and after payment, item queries, error mapping, and clearing
 * of local data.
 */
package app.payment.dynamic

import app.payment.callback.ConsumeOrderCallback
import app.payment.callback.QueryItemsCallback
import app.payment.callback.QueryOrderCallback
import app.tapsdk.TapSdkManager
import com.taptap.payment.api.ITapPayment
import com.taptap.payment.api.bean.Item
import com.taptap.payment.api.bean.Order
import host.HostProvider
import java.math.BigDecimal
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testing.TestHost

@RunWith(RobolectricTestRunner::class)
class PaymentGatewayTest {
    @get:Rule val host = TestHost()
    private val gateway by lazy { PaymentGateway(RuntimeEnvironment.getApplication()) }

    /** Waits for the callback (it comes on Dispatchers.IO): the result, or the ITapPayment.Error. */
    private fun await(call: (CompletableFuture<Any>) -> Unit): Any = CompletableFuture<Any>().also(call).get(10, TimeUnit.SECONDS)

    private fun consume(id: String, token: String) = await { f ->
        gateway.consumeOrder(id, token, object : ConsumeOrderCallback {
            override fun onSuccess(order: Order) { f.complete(order) }
            override fun onError(error: ITapPayment.Error) { f.complete(error) }
        })
    }

    private fun queryOrder(id: String) = await { f ->
        gateway.queryOrder(id, object : QueryOrderCallback {
            override fun onSuccess(order: Order) { f.complete(order) }
            override fun onError(error: ITapPayment.Error) { f.complete(error) }
        })
    }

    /**
     * Passes null as the first argument and the ids as an array. onSuccess converts the items to a
     * List so assertEquals compares elements rather than array identity.
     */
    private fun queryItems(vararg ids: String) = await { f ->
        gateway.queryItems(null, arrayOf(*ids), object : QueryItemsCallback {
            override fun onSuccess(items: Array<Item>) { f.complete(items.toList()) }
            override fun onError(error: ITapPayment.Error) { f.complete(error) }
        })
    }

    /**
     * Throws ClassCastException when the call succeeded instead, which fails the test.
     */
    private fun code(result: Any) = (result as ITapPayment.Error).code

    @Test
    fun consumesAndQueriesOrdersAndItems() {
        val (id, token) = host.createOrder("coins_100")
        val order = queryOrder(id) as Order
        assertEquals(listOf(id, "CREATED"), listOf(order.id, order.status))
        assertTrue(order.info!!.contains(token))
        assertEquals(ITapPayment.Error.Code.INTERNAL_SERVER_ERROR, code(consume(id, token))) // not paid yet
        // markPaid changes the order's state on the test server, so the same consume call then
        // succeeds.
        host.server.markPaid(id)
        assertEquals("CONSUMED", (consume(id, token) as Order).status)
        assertEquals(listOf(Item("coins_100", "100 Coins", BigDecimal("1.99"), "USD"), Item("starter_pack", "Starter Pack", BigDecimal(480), "JPY")),
            queryItems("coins_100", "starter_pack"))
    }

    @Test
    fun errorsReachOnErrorWithTheirCode() {
        host.server.failNext("orders/query", 401, "access_denied", "DENIED") // msg no code name: error decides
        // valueOf("DENIED") throws, so PaymentNet.request falls back to the error field, and
        // access_denied maps to NOT_LOGIN.
        assertEquals(ITapPayment.Error.Code.NOT_LOGIN, code(queryOrder("ord_1")))
        // Without a current user, signRequest returns null and the request goes out unsigned; the
        // test expects that to come back as NOT_LOGIN too.
        HostProvider.values.remove("current_user")
        assertEquals(ITapPayment.Error.Code.NOT_LOGIN, code(queryItems("coins_100")))
        // With the server stopped, submitForm throws, and request reports NETWORK_ERROR.
        host.server.stop()
        assertEquals(ITapPayment.Error.Code.NETWORK_ERROR, code(queryOrder("ord_1")))
    }

    @Test
    fun setAccountIdSetsTheLanguageAndClearLocalDataClearsClientAndLogin() {
        gateway.setAccountId("ja_JP")
        assertEquals("ja_JP", TapSdkManager.getLanguage())
        gateway.clearLocalData()
        assertNull(TapSdkManager.getClientId())
        assertNull(TapSdkManager.getLoginUser())
        // Every other host value, the client id and login among them, is expected to be removed.
        assertEquals(setOf("device_id", "api"), HostProvider.values.keys)
    }
}
