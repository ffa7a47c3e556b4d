/*
 * Loads an order's PayPal page in a WebView and reports the page's load state through
 * LoadStateViewModel. The WebViewClient intercepts the return URL and passes its query string to
 * ReturnResultCoroutine on an IO coroutine. ReturnResultMain later closes the activity with
 * RESULT_OK and the "error" extra.
 */
package com.taptap.payment.sdk.payments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.lifecycle.lifecycleScope
import app.BR
import app.binding.BaseBinding
import app.viewmodel.BindingActivity
import app.viewmodel.ViewModelDelegate
import app.viewmodel.hostViewModel
import com.taptap.payment.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import web.LoadStateViewModel
import web.LoadStateViewModel.LoadState

/**
 * Shows the PayPal web page ("url") of an order ("order") in activity_web (WebStatusBinding); when the page navigates
 * to [getReturnUrl], the return's query is posted to the server as the payload (ReturnResultCoroutine) and
 * ReturnResultMain ends with the result.
 */
class BraintreeWebActivity : BindingActivity<BaseBinding>(
    R.layout.activity_web,
    ViewModelDelegate(BR.viewModel, LoadStateViewModel::class)
) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The order id is kept on the hosted view model, which is handed on to
        // ReturnResultCoroutine.
        val viewModel = hostViewModel(LoadStateViewModel::class)
        viewModel.orderId = intent.getStringExtra("order")
        val webView = binding.webView
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Every other URL returns false, and the WebView loads it normally.
                if (!url.startsWith(getReturnUrl(this@BraintreeWebActivity))) return false
                lifecycleScope.launch(Dispatchers.IO) {
                    // The default "" applies when the URL has no '?'. For a return URL ending in
                    // ?a=1&b=2, the payload is a=1&b=2.
                    ReturnResultCoroutine(viewModel, url.substringAfter('?', ""), this@BraintreeWebActivity).returnResult()
                }
                // Returning true stops the WebView from loading the return URL itself.
                return true
            }

            override fun onPageFinished(view: WebView, url: String) {
                viewModel.state.value = LoadState.COMPLETED
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Failures of subresources such as images are ignored; only a main-document
                // failure shows FAILED.
                if (request.isForMainFrame) viewModel.state.value = LoadState.FAILED
            }
        }
        webView.loadUrl(intent.getStringExtra("url")!!)
    }

    companion object {
        /**
         * The return URL includes the package name, so each host app has its own. Incoming URLs
         * are matched against it by prefix.
         */
        fun getReturnUrl(context: Context): String = "com.taptap.payment://${context.packageName}/paypal/result"
    }
}

/**
 * Ends [activity] with RESULT_OK and the "error" extra (null when the order was paid).
 */
internal class ReturnResultMain(private val activity: BraintreeWebActivity, private val error: Throwable?) {
    /**
     * invoke lets callers run it as ReturnResultMain(activity, error)().
     */
    operator fun invoke() {
        activity.setResult(Activity.RESULT_OK, Intent().putExtra("error", error))
        activity.finish()
    }
}
