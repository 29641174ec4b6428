/*
 * Runs checkout in a JavaScript-enabled WebView and turns the page's navigation into a result for
 * the caller. With an order, it first asks the repository of CheckoutSdk.instance for a session
 * and loads that session's checkout URL. Without one, it loads the given URL at once and keeps the
 * given merchant URLs. Every link the page follows passes through onUrl, which ends the screen as
 * soon as a merchant URL is reached, and a session error ends it as a failure.
 */
package checkout

import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import com.dalrinix.PaymentResult
import com.dalrinix.model.MerchantUrl
import com.dalrinix.model.Order
import com.dalrinix.model.response.CheckoutSession
import resource.Resource

/**
 * Shows a checkout page in a WebView: the one given, or that of a session created for the given
 * order. Reaching a merchant URL ends the screen with the payment_result that PaymentResultParser
 * reads.
 */
class CheckoutActivity : ComponentActivity() {
    private var merchantUrl: MerchantUrl? = null
    private var checkoutSession: CheckoutSession? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            @Deprecated("Still called by the WebResourceRequest variant on every API level")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean = onUrl(url)
        }
        setContentView(webView)
        val order: Order? = intent.getParcelableExtra(ORDER)
        if (order == null) {
            merchantUrl = intent.getParcelableExtra(MERCHANT_URL)
            // This path needs CHECKOUT_URL; without it the !! throws.
            webView.loadUrl(intent.getStringExtra(CHECKOUT_URL)!!)
            return
        }
        merchantUrl = order.merchantUrl
        val session = CheckoutSdk.instance.repository.loadCheckoutSession(order)
        session.observe(this) { resource ->
            when (resource.status) {
                Resource.Status.SUCCESS -> {
                    // Removing the observer at the first success stops a later update from loading
                    // the page again.
                    session.removeObservers(this)
                    checkoutSession = resource.data
                    // A session without a checkout URL ends as a payment error.
                    resource.data?.checkoutUrl?.let(webView::loadUrl)
                        ?: finishWithResult(PaymentResult(102, "Payment error"))
                }

                Resource.Status.ERROR -> finishWithResult(PaymentResult(102, resource.message))
                Resource.Status.LOADING -> {}
            }
        }
    }

    private fun onUrl(url: String): Boolean {
        val result = listOf(
            merchantUrl?.success to PaymentResult(101, "Payment completed"),
            merchantUrl?.failure to PaymentResult(102, "Payment failed"),
            merchantUrl?.cancel to PaymentResult(100, "Payment canceled"),
        ).filter { it.first?.let(url::startsWith) == true }.maxByOrNull { it.first!!.length }?.second ?: return false
        finishWithResult(result)
        return true
    }

    private fun finishWithResult(result: PaymentResult) {
        val data = Intent().putExtra("payment_result", result)
        if (result.status == 101) {
            data.putExtra("CHECK_OUT_SESSION", checkoutSession)
        }
        // RESULT_OK is used for every outcome, and the status in payment_result tells them apart.
        // Only 101 carries the session, which is null on the plain URL path.
        setResult(RESULT_OK, data)
        finish()
    }

    companion object {
        const val ORDER = "order"
        const val CHECKOUT_URL = "checkout_url"
        const val MERCHANT_URL = "merchant_url"
    }
}
