package com.taptap.payment.sdk.page

import adapter.PaymentMethodAdapter
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import com.taptap.payment.R
import com.taptap.payment.api.ITapPayment
import com.taptap.payment.sdk.activity.PaymentActivity
import com.taptap.payment.sdk.payments.until
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import remote.PurchaseCallback

/** The host's side: starts PaymentActivity for [product] (extra "x") with a callback that records what it gets. */
class PageHost(product: String?) {
    val calls = mutableListOf<String>()
    private val callback = object : PurchaseCallback.Stub() {
        override fun onCancel(extra: String?) { calls += "cancel $extra" }
        override fun onFinish(orderId: String, extra: String?) { calls += "finish $orderId $extra" }
        override fun onError(error: ITapPayment.Error, extra: String?) { calls += "error ${error.code} $extra" }
    }
    val activity: PaymentActivity = Robolectric.buildActivity(PaymentActivity::class.java, Intent(RuntimeEnvironment.getApplication(),
        PaymentActivity::class.java).putExtras(bundleOf("product" to product, "quantity" to 1, "extra" to "x", "callback" to callback))).setup().get()

    fun text(id: Int) = activity.requireViewById<TextView>(id).text.toString()
    val payButton: View get() = activity.requireViewById(R.id.payButton)

    /** The rows by channel type, as they show now (once the checkout has come). */
    fun rows(): Map<String, View> {
        val list = activity.requireViewById<RecyclerView>(R.id.recyclerView)
        val adapter = until { (list.adapter as PaymentMethodAdapter?)?.takeIf { it.itemCount > 0 } }
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
        list.layout(0, 0, 1080, list.measuredHeight)
        return adapter.items.indices.associate { adapter.items[it].channel.type to list.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    fun select(type: String) {
        rows().getValue(type).performClick()
        shadowOf(Looper.getMainLooper()).idle() // the binding follows on the next frame
    }

    /**
     * Presses pay (once the checkout has come); [play] gets (a copy of) the payment activity started for a result, if
     * any, and returns it ended; its result comes back. Waits for a toast or the end: the toast's text.
     */
    fun pay(play: ((Intent) -> Activity)? = null): String? {
        rows()
        ShadowToast.reset()
        payButton.performClick()
        if (play != null) {
            val started = until { shadowOf(activity).nextStartedActivityForResult }
            val ended = play(Intent(started.intent))
            shadowOf(activity).receiveResult(started.intent, shadowOf(ended).resultCode, shadowOf(ended).resultIntent)
        }
        until { if (activity.isFinishing || ShadowToast.shownToastCount() > 0) true else null }
        return ShadowToast.getTextOfLatestToast()
    }
}
