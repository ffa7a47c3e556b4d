package com.taptap.payment.sdk.payments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import app.viewmodel.BaseActivity
import com.braintreepayments.api.UserCanceledException
import errors.PaymentErrorCode
import errors.PaymentException

/**
 * Opens the order's Alipay page ("url") and ends when its return address (AlipayPayment.getReturnUrl) comes back:
 * RESULT_OK with "error" null when paid, a PAYMENT_FAILED PaymentException when not; coming back without the return
 * address is a cancel (UserCanceledException).
 */
class AlipayActivity : BaseActivity() {
    private var paused = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(intent.getStringExtra("url"))))
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val data = intent.data ?: return
        if (!data.toString().startsWith(AlipayPayment.getReturnUrl(this))) return
        val result = data.getQueryParameter("result")
        finishWithError(if (result == "paid") null else PaymentException(PaymentErrorCode.PAYMENT_FAILED, "Alipay result: $result"))
    }

    override fun onPause() {
        super.onPause()
        paused = true
    }

    override fun onResume() {
        super.onResume()
        if (paused && !isFinishing) finishWithError(UserCanceledException("Alipay: returned without a result"))
    }

    private fun finishWithError(error: Throwable?) {
        setResult(RESULT_OK, Intent().putExtra("error", error))
        finish()
    }
}
