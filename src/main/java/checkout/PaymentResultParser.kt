/*
 * Static helpers that check an activity result for a payment, then read the parcelable session and
 * result from intent extras.
 */
package checkout

import android.app.Activity
import android.content.Intent
import com.dalrinix.PaymentResult
import com.dalrinix.model.response.CheckoutSession

class PaymentResultParser {
    companion object {
        /**
         * Requires RESULT_OK, request code 23314 and a non-null intent holding a payment_result
         * extra.
         */
        fun hasPaymentResult(requestCode: Int, resultCode: Int, intent: Intent?): Boolean {
            return Activity.RESULT_OK == resultCode
                    && 23314 == requestCode
                    && intent != null && intent.hasExtra("payment_result")
        }

        /**
         * Returns null when the intent has no CHECK_OUT_SESSION extra.
         */
        fun getCheckoutSession(data: Intent): CheckoutSession? {
            return data.getParcelableExtra(
                "CHECK_OUT_SESSION"
            )
        }

        fun getPaymentResult(data: Intent): PaymentResult? {
            return data.getParcelableExtra(
                "payment_result"
            )
        }
    }
}
