/*
 * Calls PaymentNet against the payment server that the TestHost rule starts per test. The tests
 * check how a checkout reply decodes into amounts, tax, region and typed channels, and that a
 * region change carries into the next default checkout. They also check that error replies, a
 * missing login and a stopped server each surface as a PaymentException with the expected code.
 * `failure` runs a suspend call to completion and returns that exception's code.
 */
package payment

import app.payment.bean.PaymentChannel
import errors.PaymentErrorCode
import errors.PaymentException
import host.HostProvider
import java.math.BigDecimal
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.TestHost

@RunWith(RobolectricTestRunner::class)
class PaymentNetTest {
    @get:Rule val host = TestHost()

    /**
     * A call that succeeds, or throws anything but a PaymentException, fails the test through the
     * cast.
     */
    private fun failure(call: suspend () -> Any) =
        (runCatching { runBlocking { call() } }.exceptionOrNull() as PaymentException).code

    @Test
    fun checkoutDecodesAmountsRegionAndChannels() = runBlocking {
        val checkout = PaymentNet.checkout("coins_100", 2)
        assertEquals(listOf("100 Coins", BigDecimal(398), 2, 2, "USD"),
            listOf(checkout.name, checkout.amount, checkout.quantity, checkout.minorUnit, checkout.currency))
        // 398 × 0.0725 = 28.855, which comes back as 29 in the same minor units as the amount.
        assertEquals(BigDecimal(29), checkout.tax) // 398 × 7.25 %
        assertEquals(listOf("US", "United States"), listOf(checkout.region.id, checkout.region.name))
        val channels = checkout.channels.associateBy { it.type }
        val card = channels.getValue("stripe_card") as PaymentChannel.StripeChannel.StripeCardChannel
        assertEquals("pm_card_4242", card.params.paymentMethodId)
        assertEquals(true, card.lastUsed)
        assertTrue(channels.getValue("stripe") is PaymentChannel.StripeChannel)
        // The icon URL is built on the server's base address.
        assertEquals(listOf(false, "${host.base}icons/stripe.png"), listOf(channels.getValue("stripe").lastUsed, channels.getValue("stripe").icon))
        assertTrue(channels.getValue("wechat_pay") is PaymentChannel.DefaultChannel)
        // The PayPal channel carries its own amount, separate from the checkout's 398.
        assertEquals(BigDecimal(30), channels.getValue("paypal").amount)

        // Switching the region on the server changes what later checkouts are priced for.
        assertEquals("Germany", PaymentNet.RegionsApi.update("DE").name)
        // checking out again keeps the quantity
        assertEquals(BigDecimal(76), PaymentNet.checkoutDefault("coins_100").let { assertEquals("DE", it.region.id); it.tax }) // 398 × 19 %
    }

    @Test
    fun errorRepliesBecomeTheirPaymentException() {
        host.server.failNext("checkout", 429, "too_many_requests", "TOO_MANY_REQUEST")
        assertEquals(PaymentErrorCode.TOO_MANY_REQUEST, failure { PaymentNet.checkout("coins_100", 1) })
        host.server.failNext("checkout", 401, "invalid_time", "CLOCK_SKEW") // msg no code name: error decides
        assertEquals(PaymentErrorCode.TIME_NOT_SYNC, failure { PaymentNet.checkout("coins_100", 1) })
        // An unknown product is reported as `INTERNAL_SERVER_ERROR`, not as a separate code.
        assertEquals(PaymentErrorCode.INTERNAL_SERVER_ERROR, failure { PaymentNet.checkout("no_such_product", 1) })
        // With no `current_user` in the host's provider values, the next call fails as
        // `NOT_LOGIN`.
        HostProvider.values.remove("current_user")
        assertEquals(PaymentErrorCode.NOT_LOGIN, failure { PaymentNet.RegionsApi.list() })
    }

    @Test
    fun deadServerIsNetworkError() {
        // With the server stopped the connection fails, which maps to `NETWORK_ERROR`.
        host.server.stop()
        assertEquals(PaymentErrorCode.NETWORK_ERROR, failure { PaymentNet.checkout("coins_100", 1) })
    }
}
