/*
 * Declares the payment API's endpoints for Retrofit. Every method returns LiveData<ApiResponse<T>>
 * through LiveDataCallAdapterFactory, so a request is sent only once its LiveData is observed. A
 * failure arrives as ApiErrorResponse rather than as a thrown exception. Each body parameter is
 * serialized by the converter Retrofit is built with, and its response is parsed as T.
 */
package api

import androidx.lifecycle.LiveData
import com.dalrinix.model.Order
import com.dalrinix.model.request.OrderReference
import com.dalrinix.model.request.PaymentOptionsRequest
import com.dalrinix.model.request.PaymentRefund
import com.dalrinix.model.request.ShippingInfo
import com.dalrinix.model.request.WidgetProperties
import com.dalrinix.model.response.AuthoriseOrder
import com.dalrinix.model.response.CancelOrderResponse
import com.dalrinix.model.response.CapturePayment
import com.dalrinix.model.response.WidgetResponse
import com.dalrinix.model.response.CheckoutSession
import com.dalrinix.model.response.OrderDetail
import com.dalrinix.model.response.OrderReferenceResponse
import com.dalrinix.model.response.PaymentOptionsResponse
import com.dalrinix.model.response.RefundsResponse
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

/**
 * The payment provider's API, relative to the apiUrl given to CheckoutSdk.init.
 */
interface ApiService {
    /**
     * Posts the whole Order; the returned CheckoutSession is what starts a checkout.
     */
    @POST("checkout")
    fun createCheckoutSession(@Body order: Order): LiveData<ApiResponse<CheckoutSession>>

    /**
     * Retrofit URL-encodes the path value, so for example getOrderDetail("abc") requests GET
     * orders/abc.
     */
    @GET("orders/{orderId}")
    fun getOrderDetail(@Path("orderId") orderId: String): LiveData<ApiResponse<OrderDetail>>

    @POST("orders/{orderId}/authorise")
    fun authoriseOrder(@Path("orderId") orderId: String): LiveData<ApiResponse<AuthoriseOrder>>

    /**
     * Capturing sends the shipping details for an order that was already authorised.
     */
    @POST("orders/{orderId}/capture")
    fun capturePayment(
        @Path("orderId") orderId: String,
        @Body shippingInfo: ShippingInfo
    ): LiveData<ApiResponse<CapturePayment>>

    @POST("orders/{orderId}/refunds")
    fun refunds(
        @Path("orderId") orderId: String,
        @Body paymentRefund: PaymentRefund
    ): LiveData<ApiResponse<RefundsResponse>>

    /**
     * Uses the same PaymentRefund body type as refunds and differs only in its path.
     */
    @POST("orders/{orderId}/cancel")
    fun cancelOrder(
        @Path("orderId") orderId: String,
        @Body paymentRefund: PaymentRefund
    ): LiveData<ApiResponse<CancelOrderResponse>>

    /**
     * The only PUT request; it replaces the order's reference id with the one in the body.
     */
    @PUT("orders/{orderId}/reference-id")
    fun updateOrderReference(
        @Path("orderId") orderId: String,
        @Body orderReference: OrderReference
    ): LiveData<ApiResponse<OrderReferenceResponse>>

    /**
     * A pre-check that can be sent before any order exists, so it has no orderId.
     */
    @POST("checkout/payment-options-pre-check")
    fun paymentOptions(@Body request: PaymentOptionsRequest): LiveData<ApiResponse<PaymentOptionsResponse>>

    /**
     * Both widget calls send WidgetProperties and receive a WidgetResponse; only the path differs.
     */
    @POST("widgets/cart-page")
    fun renderCartPage(@Body properties: WidgetProperties): LiveData<ApiResponse<WidgetResponse>>

    @POST("widgets/product")
    fun renderProduct(@Body properties: WidgetProperties): LiveData<ApiResponse<WidgetResponse>>
}
