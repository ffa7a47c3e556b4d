/*
 * Creates and queries PayPal orders over PaymentNet, then completes them by launching
 * BraintreeActivity and waiting for its result. attach must run first: it sets the context and
 * registers the launcher that verifyResult needs. The launcher's callback sends each activity
 * result into errorChannel. verifyResult suspends on that channel and turns a non-null error into
 * a thrown PaymentException.
 */
package com.taptap.payment.sdk.payments

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import app.payment.bean.OrderBase
import app.payment.bean.OrderResult
import app.payment.bean.PaymentChannel
import app.payment.bean.PaymentResult
import bean.PAY_TYPES
import com.taptap.payment.sdk.net.bean.CheckoutParams
import com.taptap.payment.sdk.net.bean.QueryParams
import errors.PaymentErrorCode
import errors.PaymentException
import java.math.BigDecimal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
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
            // Sending from a coroutine keeps the result callback from blocking until verifyResult
            // receives.
            coroutineScope.launch(Dispatchers.IO) {
                // Any result code other than RESULT_OK becomes PAYMENT_CANCEL, whatever the extra
                // holds.
                errorChannel.send(if (result.resultCode == Activity.RESULT_OK) error
                    else PaymentException(PaymentErrorCode.PAYMENT_CANCEL, "Result not ok"))
            }
        }
    }

    /**
     * Asks the server for the channel payload of an existing order by posting the order id and
     * channel type to Api.OrderCreate.
     */
    override suspend fun queryOrder(order: OrderBase, channel: PaymentChannel): OrderResult<PAY_TYPES.BRAINTREE> =
        PaymentNet.request(Api.OrderCreate, PaymentNet.fields(QueryParams<Unit>().apply {
            orderId = order.id
            this.channel = channel.type
        }))

    override suspend fun createOrder(
        item: String,
        quantity: Int,
        price: BigDecimal,
        amount: BigDecimal,
        channel: PaymentChannel,
        currency: String
    ): PaymentResult<PAY_TYPES.BRAINTREE> = PaymentNet.request(Api.ItemCreate, PaymentNet.fields(CheckoutParams<Unit>().apply {
        // 金额以最小单位表示
        productId = item
        // Moving the point right by the value's own scale drops it, so 19.99 (scale 2) becomes
        // 1999 and 5 (scale 0) stays 5.
        this.price = price.movePointRight(price.scale())
        tax = amount.movePointRight(amount.scale())
        this.quantity = quantity
        this.channel = channel.type
        // The fee is the channel's amount, scaled the same way.
        fee = channel.amount.movePointRight(channel.amount.scale())
        paymentCID = currency
    }))

    override suspend fun verifyResult(order: OrderBase, content: PAY_TYPES.BRAINTREE, channel: PaymentChannel) {
        // Relies on attach having set launcher and context; if it has not, the lateinit access
        // throws.
        launcher.launch(Intent(context, BraintreeActivity::class.java)
            .putExtra("order", order.id)
            .putExtra("token", content.token)
            .putExtra("launch", true))
        // Suspends until the launcher callback sends this activity's result.
        val error = withContext(Dispatchers.IO) { errorChannel.receive() }
        // PaymentExceptions, the cancel included, pass through unchanged. Any other error is
        // wrapped as PAYMENT_FAILED with its message, or an empty one.
        if (error is PaymentException) throw error
        if (error != null) throw PaymentException(PaymentErrorCode.PAYMENT_FAILED, error.message ?: "")
    }
}
