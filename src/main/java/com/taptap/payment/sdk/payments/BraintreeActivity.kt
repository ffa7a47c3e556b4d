/*
 * Runs a PayPal vault flow through Braintree and reports the outcome to the calling activity.
 * onCreate reads an order id and a client token, builds a BraintreeClient and a PayPalClient with
 * this activity as listener, and starts tokenizing only when the "launch" extra is true. A
 * returned nonce is posted as a form to the confirm endpoint, and the reply becomes either no
 * error or a PaymentException. Every exit goes through finishWithError, which returns RESULT_OK
 * with the outcome in the "error" extra, where null means success. launchRequested is set in
 * onCreate and cleared in onPause, and onPayPalFailure reads it to decide how to treat a cancel.
 */
package com.taptap.payment.sdk.payments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.LocaleList
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.payment.bean.AlipayParams
import app.payment.bean.ErrorResponse
import app.payment.bean.OrderConfirmRequest
import app.payment.bean.OrderResult
import app.payment.bean.Response
import com.braintreepayments.api.BraintreeClient
import com.braintreepayments.api.PayPalAccountNonce
import com.braintreepayments.api.PayPalClient
import com.braintreepayments.api.PayPalListener
import com.braintreepayments.api.PayPalVaultRequest
import com.braintreepayments.api.UserCanceledException
import errors.PaymentErrorCode
import errors.PaymentException
import io.ktor.serialization.JsonConvertException
import io.ktor.client.call.body
import io.ktor.client.request.forms.submitForm
import io.ktor.http.parametersOf
import kotlinx.coroutines.launch
import kotlinx.serialization.properties.Properties
import kotlinx.serialization.properties.encodeToStringMap
import payment.Api
import payment.PaymentNet
import app.tapsdk.TapSdkManager
import util.ErrorMessages

internal class BraintreeActivity : AppCompatActivity(), PayPalListener {
	
	private var braintreeClient: BraintreeClient? = null
	private var payPalClient: PayPalClient? = null
	private var orderId: String? = null
	private var token: String? = null
	private var launchRequested = false
	
	/**
	 * Sets the result right away but finishes 200 ms later on the main looper. The caller must
	 * check the "error" extra, since the result code is RESULT_OK in every case.
	 */
	private fun finishWithError(error: Throwable?) {
		setResult(Activity.RESULT_OK, Intent().apply {
			putExtra("error", error)
		})
		Handler(mainLooper).postDelayed({
			finish()
		}, 200)
	}
	
	override fun onPayPalSuccess(payPalAccountNonce: PayPalAccountNonce) {
		lifecycleScope.launch {
			// The try block evaluates to the error to report. It is null when the reply has no
			// content code and a built PaymentException when it has one. Any exception thrown
			// inside is caught below and becomes the error, including the one from !! when orderId
			// is null.
			val error = try {
				val orderId = orderId!!
				val nonce = AlipayParams().apply {
					this.nonce = payPalAccountNonce.string
				}
				val request = OrderConfirmRequest<AlipayParams>().apply {
					this.id = orderId
					params = nonce
				}
				val response = try {
					PaymentNet.client.submitForm(
						Api.BraintreeConfirm.path,
						// Nested property keys are sent with '_' in place of '.'
						parametersOf(Properties.encodeToStringMap(request).map { (key, value) ->
							key.replace(".", "_") to listOf(value)
						}.toMap()),
						false
					)
				} catch (e: Throwable) {
					Log.d("PaymentNet", "doRequest: $e", e)
					// Any failure while sending the request, before a body is read, is reported as
					// NETWORK_ERROR.
					throw PaymentException(PaymentErrorCode.NETWORK_ERROR,
						e.message ?: "Unknown Exception")
				}
				val success = try {
					response.body<Response.Success<OrderResult<ErrorResponse?>>>()
				} catch (e: JsonConvertException) {
					Log.d("PaymentNet", "doRequest: $e", e)
					// The body is not a success response, so read it as an error response
					val errorInfo = try {
						response.body<Response.Failed>().data
					} catch (parseError: JsonConvertException) {
						ErrorResponse().apply {
							message = "INTERNAL_SERVER_ERROR"
							error = "INTERNAL_SERVER_ERROR"
							description = "Serialization exception, perhaps you should upgrade your version of TapPayment SDK."
						}
					} catch (parseError: Throwable) {
						ErrorResponse().apply {
							message = "UNKNOWN"
							error = "UNKNOWN"
							description = parseError.message ?: "Unknown Exception"
						}
					}
					// The server message is first matched by name against PaymentErrorCode, and a
					// null message counts as INTERNAL_SERVER_ERROR. An unknown name falls back on
					// the error field, so message "FOO" with error "access_denied" becomes
					// NOT_LOGIN.
					val code = try {
						PaymentErrorCode.valueOf(errorInfo.message ?: "INTERNAL_SERVER_ERROR")
					} catch (unknownCode: IllegalArgumentException) {
						when (errorInfo.error) {
							"access_denied" -> PaymentErrorCode.NOT_LOGIN
							"invalid_time" -> PaymentErrorCode.TIME_NOT_SYNC
							else -> PaymentErrorCode.INTERNAL_SERVER_ERROR
						}
					}
					throw PaymentException(code, errorInfo.error + errorInfo.description)
				}
				// A code in the content is turned into a localized message and returned rather
				// than thrown, so it becomes the reported error.
				success.data.content?.code?.let {
					PaymentException(PaymentErrorCode.PAYMENT_FAILED,
						ErrorMessages.getMessage(this@BraintreeActivity, it))
				}
			} catch (e: Throwable) {
				e
			}
			finishWithError(error)
		}
	}
	
	override fun onPayPalFailure(error: Exception) {
		// A user cancel is ignored while the launch request has not been paused yet
		if (error is UserCanceledException && launchRequested) {
			return
		}
		finishWithError(if (error is UserCanceledException) {
			PaymentException(PaymentErrorCode.PAYMENT_CANCEL,
				"onPayPalFailure: UserCanceledException")
		} else {
			error
		})
	}
	
	/**
	 * Applies the SDK locales to the base context before super, so this activity's resources use
	 * them. API 24 and up get the full list, and older versions get only the first locale.
	 */
	override fun attachBaseContext(newBase: Context) {
		val configuration = newBase.resources.configuration
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			configuration.setLocales(TapSdkManager.getLocales().unwrap() as LocaleList)
		} else {
			configuration.setLocale(TapSdkManager.getLocales().get(0))
		}
		newBase.resources.updateConfiguration(configuration, newBase.resources.displayMetrics)
		super.attachBaseContext(newBase)
	}
	
	/**
	 * Back presses are ignored, so the activity ends only through finishWithError.
	 */
	override fun onBackPressed() {}
	
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		
		// Intent extras take priority over saved state. Both order and token are required,
		// otherwise the activity finishes with PAYMENT_FAILED.
		orderId = intent.extras?.getString("order") ?: savedInstanceState?.getString("order")
		
		token = intent.extras?.getString("token") ?: savedInstanceState?.getString("token")
		
		val orderId = orderId
		val token = token
		if (orderId != null && token != null) {
			val client = BraintreeClient(this, token).also {
				braintreeClient = it
			}
			client.launchesBrowserSwitchAsNewTask()
			
			val payPalClient = PayPalClient(this, client).apply {
				this@BraintreeActivity.payPalClient = this
			}
			payPalClient.setListener(this)
			
			if (intent.extras?.getBoolean("launch") == true) {
				// Stays true until onPause, so a UserCanceledException arriving before then is dropped in onPayPalFailure.
				launchRequested = true
				// Removing the flag means later reads of this intent see no launch request.
				intent.removeExtra("launch");
				
				val dataRequest = PayPalVaultRequest()
				payPalClient.tokenizePayPalAccount(this, dataRequest)
			}
		} else {
			finishWithError(PaymentException(PaymentErrorCode.PAYMENT_FAILED,
				"order or token is null"))
		}
	}
	
	override fun onNewIntent(intent: Intent) {
		super.onNewIntent(intent)
		if (intent != null) {
			// Replaces the stored intent so later reads of intent use the new extras.
			setIntent(intent)
		}
	}
	
	override fun onPause() {
		super.onPause()
		// From here on, a UserCanceledException is reported as PAYMENT_CANCEL.
		launchRequested = false
	}
	
	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)
		// onCreate falls back on these values when the intent does not carry them.
		outState.putString("order", orderId)
		outState.putString("token", token)
	}
}
