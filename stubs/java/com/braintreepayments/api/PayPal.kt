// Stand-in for the PayPal payment library's Android client (not served), under the obfuscated names
// BraintreeActivity and AlipayPayment use: u_2 client, u1_2 PayPal client, e2_2 listener, q1_2 nonce,
// i2_2 vault request, f3_2 user-canceled and x_2 browser-switch failure exceptions. The PayPal flow stands
// for a switch to the browser: it ends when the activity resumes after having been paused (the user came
// back), with a cancel unless a test has set a nonce with u1_2.setNextNonceForTest.
package com.braintreepayments.api

import android.content.Context
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class u_2(context: Context, authorization: String) {
    /** Browser switch results come back to the launching activity's task. */
    var returnsToActivityTask = false
        private set

    fun t() {
        returnsToActivityTask = true
    }
}

interface e2_2 {
    fun a(payPalAccountNonce: q1_2)
    fun b(error: Exception)
}

class q1_2(private val nonce: String) {
    fun a(): String = nonce
}

class i2_2

class f3_2(message: String?) : Exception(message)

class x_2(message: String?) : Exception(message)

class u1_2(activity: FragmentActivity, client: u_2) {
    private var listener: e2_2? = null

    fun z(listener: e2_2) {
        this.listener = listener
    }

    fun B(activity: FragmentActivity, request: i2_2) {
        activity.lifecycle.addObserver(object : LifecycleEventObserver {
            private var left = false

            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                when (event) {
                    Lifecycle.Event.ON_PAUSE -> left = true
                    Lifecycle.Event.ON_RESUME -> if (left) {
                        source.lifecycle.removeObserver(this)
                        val nonce = nextNonce
                        nextNonce = null
                        if (nonce == null) listener?.b(f3_2("User canceled")) else listener?.a(q1_2(nonce))
                    }
                    Lifecycle.Event.ON_DESTROY -> source.lifecycle.removeObserver(this)
                    else -> {}
                }
            }
        })
    }

    companion object {
        @Volatile
        private var nextNonce: String? = null

        /** Test hook: the nonce the next PayPal flow hands back instead of a cancel; used once. */
        @JvmStatic
        fun setNextNonceForTest(nonce: String?) {
            nextNonce = nonce
        }
    }
}
