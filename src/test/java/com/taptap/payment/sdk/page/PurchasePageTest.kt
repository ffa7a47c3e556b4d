/*
 * Drives the purchase page end to end under Robolectric through PageHost, which starts
 * PaymentActivity with a callback that records each call as a string. The payment tests press pay
 * with a play lambda that runs the started payment activity (StripeActivity, BraintreeActivity
 * through payPal, or AlipayActivity) to its end and stores that payment's order in the field
 * order. finished() builds the expected onFinish entry from that field, so it is only meaningful
 * after the lambda has run. Other tests cover the channel list and totals, server and network
 * errors, the ways of canceling, a region change that reloads the checkout, and the events written
 * to the Tracker database.
 */
package com.taptap.payment.sdk.page

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.content.res.AppCompatResources
import app.payment.bean.OrderBase
import app.payment.bean.PaymentChannel
import com.stripe.android.model.ConfirmPaymentIntentParams
import com.stripe.android.payments.paymentlauncher.PaymentLauncher
import com.stripe.android.payments.paymentlauncher.PaymentResult
import com.taptap.payment.R
import com.stripe.android.R as StripeR
import com.taptap.payment.sdk.payments.AlipayActivity
import com.taptap.payment.sdk.payments.AlipayPayment
import com.taptap.payment.sdk.payments.PaymentManager
import com.taptap.payment.sdk.payments.StripeActivity
import com.taptap.payment.sdk.payments.payPal
import com.taptap.payment.sdk.payments.until
import errors.PaymentException
import java.math.BigDecimal
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import payment.PaymentNet
import testing.TestHost
import tracking.Tracker

@RunWith(RobolectricTestRunner::class)
class PurchasePageTest {
    @get:Rule val host = TestHost()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The toast that pay returns when a payment activity ends without paying; the page then stays
     * open.
     */
    private val canceled = app.getString(R.string.page_purchase_on_payment_canceled)
    /**
     * Stays empty until a play lambda records the order that the started payment activity was
     * given.
     */
    private var order = "" // the order that a payment activity was started for

    /**
     * Runs the looper until the activity finishes, then returns it so that pay can read its result
     * code and result intent.
     */
    private fun ended(activity: Activity): Activity { until { if (activity.isFinishing) true else null }; return activity }
    private fun stripe(intent: Intent): Activity {
        // The order id is the client secret up to "_secret": a secret "abc_secret_def" gives
        // "abc".
        order = params(intent).clientSecret.substringBefore("_secret")
        return ended(Robolectric.buildActivity(StripeActivity::class.java, intent).setup().get())
    }
    /**
     * The confirm params come as the "params" parcelable extra; the !! fails the test if the page
     * sent none.
     */
    private fun params(intent: Intent) = intent.getParcelableExtra<ConfirmPaymentIntentParams>("params")!!
    /**
     * One onFinish entry as PageHost's callback writes it: "finish", the order, then PageHost's
     * extra "x".
     */
    private fun finished() = listOf("finish $order x")

    @Test
    fun showsTheCheckoutAndTotalsTheSelectedChannel() {
        val page = PageHost("coins_100")
        // rows() waits for the adapter to fill and lays the list out 1080 px wide so every row has
        // a view holder; its map keeps the adapter's order.
        val rows = page.rows()
        // Read in order: product name, price, tax, region and total, where 1.99 + 0.14 = 2.13.
        assertEquals(listOf("100 Coins", "USD 1.99", "+Tax 0.14", "United States", "USD 2.13"),
            listOf(R.id.productNameText, R.id.priceText, R.id.discountText, R.id.regionText, R.id.quantityText).map(page::text))
        assertEquals(listOf("stripe_card", "stripe", "paypal"), rows.keys.toList()) // wechat_pay is not supported
        // When the page opens, only the first row is selected.
        assertEquals(listOf(true, false, false), rows.values.map { it.isSelected })
        // The first row's hint shows, the stripe row has no hintText view at all (null), and
        // paypal's hint is hidden.
        assertEquals(listOf(View.VISIBLE, null, View.GONE), rows.values.map { it.findViewById<View>(R.id.hintText)?.visibility })
        assertTrue(rows.getValue("paypal").requireViewById<ImageView>(R.id.iconImage).drawable is BitmapDrawable) // the server's
        assertTrue(page.payButton.isEnabled)

        // With nothing selected the pay button is disabled.
        page.select("stripe_card") // unselects it
        assertFalse(page.payButton.isEnabled)
        // Selecting paypal recomputes the total with that channel's fee.
        page.select("paypal")
        assertTrue(page.payButton.isEnabled)
        assertEquals("USD 2.43", page.text(R.id.quantityText)) // + fee 0.30
    }

    @Test
    fun aChannelIconThatFailsToLoadShowsThePlaceholder() {
        // The server answers the next request for the paypal icon with a 404, yet all three rows
        // still show.
        host.server.failNext("icons/paypal.png", 404, "not_found", "NOT_FOUND")
        val rows = PageHost("coins_100").rows()
        assertEquals(listOf("stripe_card", "stripe", "paypal"), rows.keys.toList())
        // Drawables are compared by intrinsic width: the placeholder and the icon shown in the
        // paypal row are both 48.
        assertEquals(listOf(48, 48), listOf(AppCompatResources.getDrawable(app, R.drawable.ic_payment_placeholder)!!,
            rows.getValue("paypal").requireViewById<ImageView>(R.id.iconImage).drawable).map { it.intrinsicWidth }) // not the server's 24
    }

    @Test
    fun payWithANewCard() {
        val page = PageHost("coins_100")
        // The "stripe" row holds the new-card form; paying with it empty fails before any payment
        // activity starts, so pay returns the form's toast.
        page.select("stripe")
        assertEquals(app.getString(R.string.purchase_input_card_invalid), page.pay()) // the form is empty
        val form = page.rows().getValue("stripe")
        // Fills the card form through Stripe's own view ids.
        listOf(StripeR.id.stripe_card_number to "4242 4242 4242 4242", StripeR.id.stripe_card_expiry to "12/40", StripeR.id.stripe_card_cvc to "123")
            .forEach { (id, text) -> form.requireViewById<EditText>(id).setText(text) }
        // The lambda checks the "token" and "launch" extras and that the number arrived without
        // spaces, then runs StripeActivity with no preset result, which ends as a cancel.
        assertEquals(canceled, page.pay {
            assertEquals("pk_test_standin" to true, it.getStringExtra("token") to it.getBooleanExtra("launch", false))
            assertEquals("4242424242424242", params(it).paymentMethodCreateParams!!.card.number)
            stripe(it)
        })
        assertFalse(page.activity.isFinishing)

        // The next launcher confirmation returns Completed, so this StripeActivity ends as paid
        // and the page reports onFinish and finishes.
        PaymentLauncher.setNextResultForTest(PaymentResult.Completed)
        page.pay(::stripe)
        assertEquals(finished(), page.calls)
        assertTrue(page.activity.isFinishing)
    }

    @Test
    fun payWithTheSavedCard() {
        val page = PageHost("coins_100") // the saved card is the last used one
        PaymentLauncher.setNextResultForTest(PaymentResult.Completed)
        // With the saved card the params carry its payment method id instead of card data.
        page.pay { assertEquals("pm_card_4242", params(it).paymentMethodId); stripe(it) }
        assertEquals(finished(), page.calls)
    }

    @Test
    fun payWithPayPal() {
        val page = PageHost("coins_100")
        page.select("paypal")
        assertEquals(canceled, page.pay {
            // PayPal's intent has no client secret, so the order is read from its "order" extra.
            order = it.getStringExtra("order")!!
            // Without approve, the browser is left and the activity is resumed without the return
            // address, which ends as a cancel with no callback call.
            payPal(it, approve = false)
        })
        assertTrue(page.calls.isEmpty())
        // This time payPal follows the approval page's redirect to the return address, so the
        // order is paid.
        page.pay { payPal(it, approve = true) }
        assertEquals(finished(), page.calls)
    }

    @Test
    fun payWithAlipay() {
        // With the region set to CN, gems_500 offers alipay_cn.
        runBlocking { PaymentNet.RegionsApi.update("CN") }
        val page = PageHost("gems_500")
        page.select("alipay_cn")
        page.pay {
            order = it.getStringExtra("order")!!
            // The order is marked paid on the server before the return, so the check that follows
            // finds it paid.
            host.server.markPaid(order)
            val controller = Robolectric.buildActivity(AlipayActivity::class.java, it).setup()
            // The address AlipayActivity opens is compared only up to its first "&", so any
            // further parameters are ignored.
            val opened = shadowOf(controller.get()).nextStartedActivity.data.toString()
            assertEquals("${host.base}alipay/pay?order_id=$order", opened.substringBefore("&"))
            // the browser follows the page to the return address
            val back = (URL(opened).openConnection() as HttpURLConnection).apply { instanceFollowRedirects = false }.getHeaderField("Location")
            // The redirect has to lead back to the app's return address; the first argument is
            // only the failure message.
            assertTrue(back, back.startsWith(AlipayPayment.getReturnUrl(app)))
            // Pausing, delivering the return address as a new intent and then resuming plays the
            // browser sending the user back.
            controller.pause().newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(back))).resume().get()
        }
        assertEquals(finished(), page.calls)
    }

    @Test
    fun payingAgainUsesTheStoredOrder() {
        val page = PageHost("coins_100")
        page.select("paypal")
        assertEquals(canceled, page.pay { order = it.getStringExtra("order")!!; payPal(it, approve = false) })
        // The canceled PayPal payment left its order with the page; once it is paid, and the next
        // items/create is made to fail, a finish can only come from querying that stored order.
        host.server.markPaid(order)
        host.server.failNext("items/create", 500, "no_new_order", "INTERNAL_SERVER_ERROR")
        page.pay() // the stored order is queried: it is paid now
        assertEquals(finished(), page.calls)
    }

    @Test
    fun backCloseAndMenuCancelButNotWhileBusy() {
        // The three ways to leave: the back key, a tap on the header image, and the close menu
        // item.
        val ways = listOf<(PageHost) -> Unit>(
            { it.activity.onBackPressedDispatcher.onBackPressed() },
            { it.activity.requireViewById<View>(R.id.headerImage).performClick() },
            { shadowOf(it.activity).clickMenuItem(R.id.close) })
        val busy = PageHost("coins_100")
        // Inside the lambda StripeActivity is still running, so the page is busy and none of the
        // ways below may cancel it.
        assertEquals(canceled, busy.pay {
            ways.forEach { way -> way(busy) } // while paying
            busy.select("paypal") // a row tap does nothing either
            assertEquals("USD 2.13", busy.text(R.id.quantityText))
            assertTrue(busy.calls.isEmpty())
            assertFalse(busy.activity.isFinishing)
            stripe(it)
        })

        for (way in ways) {
            // The first way reuses busy, which is idle again after its canceled payment; the other
            // two get a new page each, and every one records a single "cancel x" and finishes.
            val page = if (way == ways[0]) busy else PageHost("coins_100")
            way(page)
            assertEquals(listOf("cancel x"), page.calls)
            assertTrue(page.activity.isFinishing)
        }
    }

    @Test
    fun errorsShowTheirToastOrEndWithOnError() {
        val page = PageHost("coins_100")
        // Each server error code from items/create maps to its own toast and leaves the page open;
        // the code serves as the assertion message.
        for ((code, text) in listOf("INTERNAL_SERVER_ERROR" to R.string.page_purchase_on_internal_server_error,
            "TOO_MANY_REQUEST" to R.string.page_purchase_on_too_many_request, "TIME_NOT_SYNC" to R.string.page_purchase_on_time_not_sync,
            "SANDBOX_NOT_SUPPORT" to R.string.page_purchase_on_sandbox_not_support)) {
            host.server.failNext("items/create", 400, "failed", code)
            assertEquals(code, app.getString(text), page.pay())
        }
        System.setProperty(PaymentNet.SERVER, "http://127.0.0.1:1/") // nothing listens there
        assertEquals(app.getString(R.string.page_purchase_on_network_error), page.pay())
        // Restored so that later requests reach the test server again.
        System.setProperty(PaymentNet.SERVER, host.base)
        // None of the errors above reach the host's callback.
        assertTrue(page.calls.isEmpty())

        // NOT_LOGIN, unlike the codes above, goes to onError and ends the activity.
        host.server.failNext("items/create", 401, "access_denied", "NOT_LOGIN")
        page.pay()
        assertEquals(listOf("error NOT_LOGIN x"), page.calls)
        assertTrue(page.activity.isFinishing)

        // Without a product the activity reports ILLEGAL_ARGUMENT at once, before any pay.
        val noProduct = PageHost(null)
        assertEquals(listOf("error ILLEGAL_ARGUMENT x"), noProduct.calls)
        assertTrue(noProduct.activity.isFinishing)
    }

    @Test
    fun anUnsupportedChannelFailsThenFinishes() = runBlocking {
        val calls = mutableListOf<String>()
        val callback = object : PaymentManager.PaymentCallback {
            override fun onSuccess(order: OrderBase, channel: PaymentChannel) { calls += "success" }
            override fun onComplete(order: OrderBase, channel: PaymentChannel) { calls += "complete" }
            override fun onFailure(order: OrderBase?, channel: PaymentChannel, error: Throwable) { calls += "${(error as PaymentException).code}" }
            override fun onFinished(order: OrderBase?, channel: PaymentChannel, error: Throwable?) { calls += "finished" }
        }
        val channel = PaymentChannel.DefaultChannel().apply { type = "wechat_pay" }
        PaymentManager().run {
            register(AlipayPayment())
            dispatchPayItem("coins_100", 1, BigDecimal.ONE, BigDecimal.ZERO, channel, "", callback)
            dispatchPay(OrderBase().apply { id = "o1" }, channel, callback)
        }
        assertEquals(listOf("NOT_SUPPORT_PAYMENT", "finished", "NOT_SUPPORT_PAYMENT", "finished"), calls)
    }

    @Test
    fun aReCheckoutWithoutTheSelectedChannelClearsTheSelection() {
        runBlocking { PaymentNet.RegionsApi.update("CN") }
        host.createOrder("gems_500") // the last used channel is now "stripe", not the first one
        val page = PageHost("gems_500")
        page.select("alipay_cn") // row 3
        runBlocking { PaymentNet.RegionsApi.update("US") }
        page.activity.requireViewById<View>(R.id.availableLabel).performClick() // to the region page and back: a re-checkout
        // Waits until the region page's layout is there before going back.
        until { page.activity.findViewById<View>(R.id.coordinatorLayout) }
        page.activity.onBackPressedDispatcher.onBackPressed()
        // Waits until the reloaded list has exactly the three US channels.
        assertEquals(listOf("stripe_card", "stripe", "paypal"), until { page.rows().keys.toList().takeIf { it.size == 3 } })
        assertEquals(listOf("United States", "CNY 30.00", "+Tax 2.18"), listOf(R.id.regionText, R.id.priceText, R.id.discountText).map(page::text))
        // The selected alipay_cn is gone from the new checkout, so nothing is selected and pay
        // stays disabled.
        assertFalse(page.payButton.isEnabled)
    }

    @Test
    fun thePageTracksItsEvents() {
        // Waits for an empty task on Tracker's executor before querying, then turns each stored
        // blob into JSON in insertion order.
        fun records() = Tracker.executor.submit {}.get().let { Tracker.database.openHelper.readableDatabase.query("SELECT data FROM Record ORDER BY id") }
            .use { c -> generateSequence { if (c.moveToNext()) JSONObject(String(c.getBlob(0))) else null }.toList() }
        // Records from earlier work are counted so that only this test's events are compared.
        val before = records().size
        val page = PageHost("coins_100")
        page.select("stripe")
        page.pay() // the empty card form fails
        page.activity.onBackPressedDispatcher.onBackPressed()
        val events = records().drop(before)
        // Five events in order: the list shown, the pay press, the order's create and fail, then
        // the back key.
        assertEquals(listOf("purchase(page)::paymentMethods(list)", "purchase(page)::pay(button)", "purchase(page)::order", "purchase(page)::order", "back(key)"),
            events.map { it.getString("name") })
        assertEquals(listOf("create", "fail"), events.subList(2, 4).map { it.getString("action") }) // the order, then its error
        // The fail event's error text includes the card-invalid message that the empty form
        // produced.
        assertTrue(events[3].getJSONObject("extra").getString("error").contains(page.activity.getString(R.string.purchase_input_card_invalid)))
        assertEquals(listOf("stripe", "stripe"), events.take(2).map { it.getJSONObject("extra").getJSONObject("channel").getString("type") })
        assertEquals("coins_100", events[1].getJSONObject("extra").getString("item"))
        val pay = events[1].getJSONObject("extra") // the pay button's region and channels, with their values
        // The pay event records the region as its id and name.
        assertEquals("US United States", pay.getJSONObject("region").run { "${get("id")} ${get("name")}" })
        val channels = pay.getJSONArray("channels").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        // Each channel's recorded fee; only paypal's is not zero.
        assertEquals(listOf("stripe_card Card •••• 4242 0", "stripe Credit or debit card 0", "paypal PayPal 0.3"),
            channels.map { "${it["type"]} ${it["name"]} ${it["fee"]}" })
    }
}
