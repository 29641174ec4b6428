/*
 * Turns a launching intent into one API call and returns the outcome as an activity result.
 * onCreate reads the order id, the request parcel and the request code, then picks the matching
 * apiService call and observes the LiveData that call returns. Each delivered response goes to
 * finishWithResult, which packs a status and any body into an intent under
 * InformationResultParser's keys and finishes the activity. The caller must supply a request
 * parcel whose type matches the code, because each branch casts it to that type.
 */
package checkout

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import androidx.activity.ComponentActivity
import androidx.lifecycle.LiveData
import api.ApiEmptyResponse
import api.ApiErrorResponse
import api.ApiResponse
import api.ApiSuccessResponse
import com.dalrinix.InformationResult
import com.dalrinix.model.request.OrderReference
import com.dalrinix.model.request.PaymentOptionsRequest
import com.dalrinix.model.request.PaymentRefund
import com.dalrinix.model.request.ShippingInfo
import com.dalrinix.model.request.WidgetProperties

/**
 * Sends one information request (chosen by its request code) to the provider's API and ends with
 * the InformationResult and response that InformationResultParser reads.
 */
class InformationActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val service = CheckoutSdk.instance.apiService
        val orderId = intent.getStringExtra(ORDER_ID).toString()
        val request: Parcelable? = intent.getParcelableExtra(REQUEST)
        // Codes 23315 to 23322 each select one call. Any other code, including the default 0 when
        // the extra is absent, falls through to paymentOptions.
        val call: LiveData<*> = when (intent.getIntExtra(REQUEST_CODE, 0)) {
            23315 -> service.getOrderDetail(orderId)
            23316 -> service.capturePayment(orderId, request as ShippingInfo)
            23317 -> service.refunds(orderId, request as PaymentRefund)
            23318 -> service.updateOrderReference(orderId, request as OrderReference)
            23319 -> service.renderCartPage(request as WidgetProperties)
            23320 -> service.renderProduct(request as WidgetProperties)
            23321 -> service.cancelOrder(orderId, request as PaymentRefund)
            23322 -> service.authoriseOrder(orderId)
            else -> service.paymentOptions(request as PaymentOptionsRequest)
        }
        // The when expression yields LiveData<*>, so this cast is needed to observe typed
        // ApiResponse values. Using this activity as the owner ties the subscription to its
        // lifecycle.
        @Suppress("UNCHECKED_CAST")
        (call as LiveData<ApiResponse<*>>).observe(this) { response -> finishWithResult(response) }
    }

    private fun finishWithResult(response: ApiResponse<*>) {
        val data = Intent()
        // A success carries status 100 plus the body, an empty reply carries only status 100, and
        // an error carries status 101 with the error's message.
        when (response) {
            is ApiSuccessResponse -> data.putExtra(InformationResultParser.INFORMATION_RESULT, InformationResult(100))
                .putExtra(InformationResultParser.RESPONSE, response.body as Parcelable)

            is ApiEmptyResponse -> data.putExtra(InformationResultParser.INFORMATION_RESULT, InformationResult(100))
            is ApiErrorResponse -> data.putExtra(
                InformationResultParser.INFORMATION_RESULT, InformationResult(101, response.error.message)
            )
        }
        setResult(RESULT_OK, data)
        finish()
    }

    companion object {
        const val REQUEST_CODE = "request_code"
        const val ORDER_ID = "order_id"
        const val REQUEST = "request"
    }
}
