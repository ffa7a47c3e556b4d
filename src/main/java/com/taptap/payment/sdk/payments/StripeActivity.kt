/*
 * Confirms a Stripe payment intent with PaymentLauncher and returns the outcome to the caller.
 * onCreate builds the launcher from the publishable key found in the "token" extra or in saved
 * state. It calls confirm only when the "launch" extra is true and ConfirmPaymentIntentParams are
 * present. The launcher callback, onPaymentResult, maps the PaymentResult to no error or a
 * PaymentException, and finishWithError returns that under "error" with RESULT_OK.
 */
package com.taptap.payment.sdk.payments

import android.content.Intent
import android.os.Build
import android.os.Bundle
import com.stripe.android.core.exception.APIConnectionException
import com.stripe.android.core.exception.APIException
import com.stripe.android.core.exception.RateLimitException
import com.stripe.android.exception.CardException
import com.stripe.android.model.ConfirmPaymentIntentParams
import com.stripe.android.payments.paymentlauncher.PaymentLauncher
import com.stripe.android.payments.paymentlauncher.PaymentResult
import errors.PaymentErrorCode
import errors.PaymentException
import com.taptap.payment.R
import util.getApiErrorMessage
import util.getCardErrorMessage
import app.viewmodel.BaseActivity

internal class StripeActivity : BaseActivity() {
	
	companion object
	
	private lateinit var launcher: PaymentLauncher
	private var token: String? = null
	
	private fun onPaymentResult(paymentResult: PaymentResult) {
		val error = when (paymentResult) {
			is PaymentResult.Completed -> null
			is PaymentResult.Canceled ->
				PaymentException(PaymentErrorCode.PAYMENT_CANCEL, "")
			
			is PaymentResult.Failed -> {
				// Exception types are checked in order and the first match wins. Anything
				// unmatched becomes INTERNAL_SERVER_ERROR with a generic message.
				val (code, message) = paymentResult.throwable.run {
					when (this) {
						is CardException -> {
							PaymentErrorCode.PAYMENT_FAILED to getCardErrorMessage(this@StripeActivity)
						}
						
						is APIConnectionException -> {
							PaymentErrorCode.NETWORK_ERROR to getString(R.string.network_error)
						}
						
						is RateLimitException -> {
							PaymentErrorCode.TOO_MANY_REQUEST to getString(R.string.too_many_requests)
						}
						
						is APIException -> {
							PaymentErrorCode.PAYMENT_FAILED to getApiErrorMessage(this@StripeActivity)
						}
						
						else -> {
							PaymentErrorCode.INTERNAL_SERVER_ERROR to getString(R.string.internal_error)
						}
					}
				}
				PaymentException(code, message)
			}
		}
		finishWithError(error)
	}
	
	/**
	 * Finishes at once. A null error means the payment completed.
	 */
	private fun finishWithError(error: Throwable?) {
		setResult(RESULT_OK, Intent().apply {
			putExtra("error", error)
		})
		finish()
	}
	
	override fun onBackPressed() {}
	
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		
		token = intent.extras?.getString("token") ?: savedInstanceState?.getString("token")
		
		// The returns inside this block leave onCreate, so finishWithError is reached only when
		// the key or the params are missing.
		val exception = token?.let { token ->
			launcher = PaymentLauncher.create(activity = this,
				publishableKey = token,
				stripeAccountId = null ,
				callback = ::onPaymentResult)
			// Without the launch flag, the activity stays open with only the launcher set up, so a
			// result can still reach onPaymentResult.
			if (intent.extras?.getBoolean("launch") != true) {
				return
			}
			// The class-typed getParcelable is available from API 33, and older versions use the
			// deprecated form.
			val params = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				intent.extras?.getParcelable("params",
					ConfirmPaymentIntentParams::class.java)
			} else {
				@Suppress("DEPRECATION")
				intent.extras?.getParcelable<ConfirmPaymentIntentParams>("params")
			}
			if (params == null) {
				PaymentException(PaymentErrorCode.PAYMENT_CANCEL,
					"ConfirmPaymentIntentParams is null")
			} else {
				intent.removeExtra("launch");
				launcher.confirm(params)
				return
			}
		} ?: PaymentException(PaymentErrorCode.PAYMENT_CANCEL,
			"publishableKey is null")
		finishWithError(exception)
	}
	
	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)
		outState.putString("token", token)
	}
}
