/*
 * Reads back the result that InformationActivity sets. A caller first checks hasResult, then reads
 * the InformationResult status and, on success, reads the response parcel with the getter that
 * matches the request it sent. Every getter reads the same RESPONSE key, so the getter chosen must
 * match the request that produced the result.
 */
package checkout

import android.app.Activity
import android.content.Intent
import com.dalrinix.InformationResult
import com.dalrinix.model.response.AuthoriseOrder
import com.dalrinix.model.response.CancelOrderResponse
import com.dalrinix.model.response.CapturePayment
import com.dalrinix.model.response.WidgetResponse
import com.dalrinix.model.response.OrderDetail
import com.dalrinix.model.response.OrderReferenceResponse
import com.dalrinix.model.response.PaymentOptionsResponse
import com.dalrinix.model.response.RefundsResponse

class InformationResultParser {
    companion object {
        /**
         * InformationActivity puts an InformationResult under this key on every outcome, errors
         * included, and hasResult checks for it.
         */
        const val INFORMATION_RESULT = "information_result"

        /** Each information screen puts its one response under this key; the getters name its type. */
        const val RESPONSE = "information_response"

        /**
         * True only for an OK result of an information screen (23315..23323) whose intent carries
         * information_result.
         */
        fun hasResult(requestCode: Int, resultCode: Int, intent: Intent?): Boolean {
            return Activity.RESULT_OK == resultCode
                    && requestCode in 23315..23323
                    && intent != null && intent.hasExtra(INFORMATION_RESULT)
        }

        /**
         * Returns null when the intent lacks this extra.
         */
        fun getInformationResult(data: Intent): InformationResult? = data.getParcelableExtra(INFORMATION_RESULT)

        fun getOrderDetail(data: Intent): OrderDetail? = data.getParcelableExtra(RESPONSE)

        fun getCapturePayment(data: Intent): CapturePayment? = data.getParcelableExtra(RESPONSE)

        fun getRefundsResponse(data: Intent): RefundsResponse? = data.getParcelableExtra(RESPONSE)

        fun getOrderReference(data: Intent): OrderReferenceResponse? = data.getParcelableExtra(RESPONSE)

        /**
         * Both widget getters read the same key and the same type, so only the request that was
         * sent tells them apart.
         */
        fun getCartPage(data: Intent): WidgetResponse? = data.getParcelableExtra(RESPONSE)

        fun getProduct(data: Intent): WidgetResponse? = data.getParcelableExtra(RESPONSE)

        fun getCancelOrderResponse(data: Intent): CancelOrderResponse? = data.getParcelableExtra(RESPONSE)

        fun getAuthoriseOrder(data: Intent): AuthoriseOrder? = data.getParcelableExtra(RESPONSE)

        fun getPaymentOptionsResponse(data: Intent): PaymentOptionsResponse? = data.getParcelableExtra(RESPONSE)
    }
}
