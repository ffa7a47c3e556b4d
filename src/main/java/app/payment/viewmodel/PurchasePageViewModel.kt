/*
 * Holds the purchase page's state as LiveData, loads checkout data into it, and starts a payment
 * with the selected channel. checkout fetches a CheckoutResponse through PaymentNet. applyResponse
 * posts the product fields and rescales amounts by the response's minorUnit, keeping only the
 * channels that paymentManager supports. pay reads channels, selectedIndex, price and total, sets
 * busy, and hands either a new item or the stored orderInfo to the PaymentManager. Callback
 * results then feed orderResult, error and busy, so paymentManager must be set and a checkout done
 * before pay runs.
 */
package app.payment.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.models.PaymentModels
import app.payment.bean.CheckoutResponse
import app.payment.bean.OrderBase
import app.payment.bean.PaymentChannel
import app.payment.bean.Region
import com.taptap.payment.sdk.page.PurchasePage
import com.taptap.payment.sdk.payments.PaymentManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import payment.PaymentNet
import tracking.Tracker
import java.lang.reflect.Method
import java.math.BigDecimal

class PurchasePageViewModel : ViewModel() {

    val productName = MutableLiveData("")
    val description = MutableLiveData("")
    /**
     * applyResponse fills price and total in major units: an amount of 1999 with minorUnit 2
     * becomes 19.99. total is filled from the response's tax field.
     */
    val price = MutableLiveData(BigDecimal.ZERO)
    val total = MutableLiveData(BigDecimal.ZERO)
    val summary = MutableLiveData<Region>()
    val available = MutableLiveData(false)
    val selectedIndex = MutableLiveData<Int>()
    val busy = MutableLiveData(false)

    var regionCode = ""
    var productCode: String? = null
    var quantity : Int = 1
    /**
     * onSuccess sets this, and while it is non-null pay dispatches this order again instead of
     * creating a new item.
     */
    var orderInfo: OrderBase? = null

    val orderResult = MutableLiveData<OrderBase>()
    val error = MutableLiveData<Throwable>()

    var paymentManager: PaymentManager? = null
    /**
     * Each applyResponse replaces this whole array, and selectedIndex indexes into it.
     */
    var channels: Array<PaymentChannel> = arrayOf()
        private set

    val paymentMethods = MutableLiveData<List<PaymentModels.PaymentMethodItem>>()

    // The last-used channel starts selected.
    fun markLastUsed(index: Int) {
        selectedIndex.value = index
    }

    fun bindPaymentMethods(payments: List<PaymentModels.PaymentMethodItem>) {
        paymentMethods.value = payments
    }


    /**
     * The LiveData fields use postValue, so they update later on the main thread, but channels is
     * assigned at once and returned.
     */
    private fun applyResponse(response: CheckoutResponse): Array<PaymentChannel> {
        productName.postValue(response.name)
        description.postValue(response.currency)
        price.postValue(response.amount.movePointLeft(response.minorUnit))
        total.postValue(response.tax.movePointLeft(response.minorUnit))
        summary.postValue(response.region)
        available.postValue(response.regionEditable)

        // The last-used mark is kept only when there were no channels yet or the first one was marked
        val firstUsed = if (channels.isEmpty()) true else channels[0].lastUsed == true

        // A channel is dropped when its type is unsupported, and also when paymentManager is null,
        // since the comparison with true then fails. Kept channels have their amount rescaled in
        // place on the response's own objects.
        channels = response.channels.mapNotNull {
            if (paymentManager?.isSupported(it.type) != true) return@mapNotNull null
            it.amount = it.amount.movePointLeft(response.minorUnit)
            // If the previous first channel was not last-used, firstUsed is false, so an incoming
            // channel marked true becomes null and every other channel becomes false.
            if (it.lastUsed == true) {
                it.lastUsed = if (firstUsed) true else null
            } else {
                it.lastUsed = false
            }
            return@mapNotNull it
        }.toTypedArray()

        return channels

    }

    suspend fun checkout(productCode: String, quantity: Int): Array<PaymentChannel> {
        val response: CheckoutResponse = PaymentNet.checkout(productCode, quantity)
        return applyResponse(response)
    }

    suspend fun checkout(productCode: String): Array<PaymentChannel> {
        // While a payment is in flight, this returns the current channels without a network call.
        // The two-argument overload has no such check.
        if (busy.value == true) return channels
        return applyResponse(PaymentNet.checkoutDefault(productCode))
    }


    fun pay() {

        // The Main dispatcher is needed because busy is set with setValue, which LiveData only
        // allows on the main thread.
        viewModelScope.launch(Dispatchers.Main) {

            busy.value = true

            // selectedIndex must already be set, for example by markLastUsed, and must be within
            // channels, or this throws.
            val channel = channels[selectedIndex.value!!]

            val callback = object : PaymentManager.PaymentCallback {
                override fun onSuccess(order: OrderBase, channel: PaymentChannel) {
                    // The callback's own method is looked up by reflection so that track gets a
                    // Method for it.
                    track(javaClass.getDeclaredMethod("onSuccess", OrderBase::class.java, PaymentChannel::class.java), "create", arrayOf(order, channel))
                    orderInfo = order
                }

                override fun onComplete(order: OrderBase, channel: PaymentChannel) {
                    orderResult.postValue(order)
                }

                override fun onFailure(
                    order: OrderBase?,
                    channel: PaymentChannel,
                    throwable: Throwable
                ) {
                    track(javaClass.getDeclaredMethod("onFailure", OrderBase::class.java, PaymentChannel::class.java, Throwable::class.java),
                        "fail", arrayOf(order, channel, throwable))
                    error.postValue(throwable)
                }

                // The order's events, their extras filled by PurchasePage.trackError.
                fun track(method: Method, action: String, args: Array<Any?>) {
                    val trackArgs = hashMapOf<String, Any?>("name" to "purchase(page)::order", "action" to action, "extra" to HashMap<String, Any?>())
                    PurchasePage.trackError(method, trackArgs, this, args)
                    Tracker.track(method, trackArgs, this, args)
                }

                override fun onFinished(
                    order: OrderBase?,
                    channel: PaymentChannel,
                    throwable: Throwable?
                ) {
                    // busy is cleared only here, and setValue requires this callback to arrive on
                    // the main thread.
                    busy.value = false
                }
            }

            // The first attempt creates an order from the product fields. Once onSuccess has
            // stored an order, it is paid again with the new channel.
            if (orderInfo == null)
                paymentManager!!.dispatchPayItem(
                    productCode!!,
                    quantity,
                    price.value!!,
                    total.value!!,
                    channel,
                    regionCode,
                    callback
                )
            else
                paymentManager!!.dispatchPay(orderInfo!!, channel, callback)

        }
    }
}
