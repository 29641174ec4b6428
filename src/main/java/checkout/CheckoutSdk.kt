/*
 * Singleton facade of the payment module. init stores the merchant's settings and builds the HTTP
 * client, API service and repository; the other methods build an Order step by step and hand it,
 * or plain requests, to the module's activities. init must run before anything reads apiService or
 * repository, as CheckoutActivity does when given an order. Every change to items, shipping,
 * discount or currency reruns updateAmounts, so the order's totals always match its parts in the
 * current currency. Results come back through the caller's onActivityResult under the request code
 * of the call that started the screen.
 */
package checkout

import android.app.Activity
import android.content.Intent
import android.os.Parcelable
import api.ApiService
import api.LiveDataCallAdapterFactory
import com.dalrinix.model.Address
import com.dalrinix.model.Amount
import com.dalrinix.model.Consumer
import com.dalrinix.model.Discount
import com.dalrinix.model.Item
import com.dalrinix.model.MerchantUrl
import com.dalrinix.model.Order
import com.dalrinix.model.request.OrderReference
import com.dalrinix.model.request.PaymentOptionsRequest
import com.dalrinix.model.request.PaymentRefund
import com.dalrinix.model.request.ShippingInfo
import com.dalrinix.model.request.WidgetProperties
import com.google.gson.Gson
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import repository.CheckoutRepository
import resource.ResourceRegistry
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Keeps the merchant's settings and the order being built, and opens the module's screens for
 * result: the checkout (23314) and the information calls (23315..23323).
 */
class CheckoutSdk private constructor() {
    /**
     * The settings are readable by the rest of the module but set only through init.
     */
    var authToken: String? = null
        private set
    var apiUrl: String? = null
        private set
    var notificationWebHook: String? = null
        private set
    var publishKey: String? = null
        private set
    var notificationToken: String? = null
        private set
    var isSandbox: Boolean = false
        private set
    /**
     * Reading either lateinit property before init throws UninitializedPropertyAccessException.
     */
    lateinit var apiService: ApiService
        private set
    lateinit var repository: CheckoutRepository
        private set

    private val appExecutors = AppExecutors()
    /**
     * The order under construction; paymentOrder sends a copy, so building can go on afterwards.
     */
    private var order = Order()
    /**
     * Applied to every Amount the builders create; null until setCountry or setCurrency.
     */
    private var currency: String? = null

    fun init(
        authToken: String,
        apiUrl: String,
        notificationWebHook: String,
        publishKey: String,
        notificationToken: String,
        isSandbox: Boolean
    ) {
        this.authToken = authToken
        this.apiUrl = apiUrl
        this.notificationWebHook = notificationWebHook
        this.publishKey = publishKey
        this.notificationToken = notificationToken
        this.isSandbox = isSandbox
        // Every request to the provider's API carries the merchant's token.
        val client = OkHttpClient.Builder().addInterceptor(Interceptor { chain ->
            chain.proceed(chain.request().newBuilder().header("Authorization", "Bearer $authToken").build())
        }).build()
        // Retrofit needs a base URL ending in "/" when it has a path; calling init again rebuilds
        // client, service and repository with the new settings.
        apiService = Retrofit.Builder()
            .baseUrl(apiUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(LiveDataCallAdapterFactory())
            .build()
            .create(ApiService::class.java)
        // The repository depends on apiService, so it is built last.
        repository = CheckoutRepository(appExecutors, apiService)
    }

    fun createOrder(orderReferenceId: String, description: String) {
        // A new order drops everything set before it (items, addresses, country and payment type)
        // but keeps the currency.
        order = Order(orderReferenceId = orderReferenceId, description = description)
        updateAmounts()
    }

    fun setCountry(countryCode: String, currency: String) {
        order.countryCode = countryCode
        // setCurrency reruns the totals, so existing amounts take the new currency.
        setCurrency(currency)
    }

    fun setCurrency(newCurrency: String) {
        currency = newCurrency
        // Amounts are relabelled, not converted: 10.0 stays 10.0 in the new currency.
        updateAmounts()
    }

    fun setPaymentType(paymentType: String) {
        // Fields without amounts, such as payment type, consumer and addresses, leave the totals
        // alone.
        order.paymentType = paymentType
    }

    fun setShippingAmount(amount: Double) {
        // Uses the currency at the time of the call; updateAmounts then rounds the amount to
        // cents.
        order.shippingAmount = Amount(amount, currency)
        updateAmounts()
    }

    fun setDiscount(amount: Double, name: String) {
        order.discount = Discount(name, Amount(amount, currency))
        updateAmounts()
    }

    fun addItem(
        name: String,
        referenceId: String,
        sku: String,
        type: String,
        price: Double,
        taxAmount: Double,
        discountAmount: Double,
        quantity: Int
    ) {
        // Items are appended, never merged, so adding the same referenceId twice lists it twice.
        order.items = order.items + Item(
            name, referenceId, sku, type, Amount(price, currency), Amount(taxAmount, currency),
            Amount(discountAmount, currency), quantity
        )
        updateAmounts()
    }

    fun clearItem() {
        order.items = emptyList()
        updateAmounts()
    }

    fun setCustomerInfo(firstName: String, lastName: String, phoneNumber: String, email: String, subscribed: Boolean) {
        order.consumer = Consumer(firstName, lastName, phoneNumber, email, subscribed)
    }

    fun setBillingAddress(
        firstName: String,
        lastName: String,
        phoneNumber: String,
        addressLine1: String,
        addressLine2: String,
        country: String,
        region: String,
        city: String
    ) {
        order.billingAddress =
            Address(firstName, lastName, phoneNumber, addressLine1, addressLine2, country, region, city)
    }

    fun setShippingAddress(
        firstName: String,
        lastName: String,
        phoneNumber: String,
        addressLine1: String,
        addressLine2: String,
        country: String,
        region: String,
        city: String
    ) {
        order.shippingAddress =
            Address(firstName, lastName, phoneNumber, addressLine1, addressLine2, country, region, city)
    }

    /**
     * Puts every amount in the current currency and totals the order: an item is its unit price
     * times its quantity plus its tax less its discount; the order is its items plus shipping less
     * its discount.
     */
    private fun updateAmounts() {
        // E.g. price 10.0, quantity 3, tax 1.5 and discount 2.0 give an item total of 29.5; tax
        // and discount count once per line, not per unit.
        order.items = order.items.map { item ->
            val unitPrice = item.unitPrice?.amount ?: 0.0
            val tax = item.taxAmount?.amount ?: 0.0
            val discount = item.discountAmount?.amount ?: 0.0
            item.copy(
                unitPrice = money(unitPrice), taxAmount = money(tax), discountAmount = money(discount),
                totalAmount = money(unitPrice * item.quantity + tax - discount)
            )
        }
        // Missing shipping or discount counts as 0. With shipping 5.0 and discount 4.0, the one
        // item above makes the order 30.5 and its tax 1.5.
        val shipping = order.shippingAmount?.amount ?: 0.0
        val discount = order.discount?.amount?.amount ?: 0.0
        order.shippingAmount = money(shipping)
        // A discount is rewritten only when one was set; none stays null.
        order.discount = order.discount?.copy(amount = money(discount))
        // The !! holds because the item mapping above has just set every item's tax and total.
        order.taxAmount = money(order.items.sumOf { it.taxAmount!!.amount })
        order.totalAmount = money(order.items.sumOf { it.totalAmount!!.amount } + shipping - discount)
    }

    /**
     * Rounds half up to cents, e.g. 2.346 gives 2.35.
     */
    private fun money(value: Double) = Amount(Math.round(value * 100) / 100.0, currency)

    /**
     * Creates a checkout session for the built order and shows its checkout page; the shopper's
     * way back is one of the merchant URLs below.
     */
    fun paymentOrder(activity: Activity) {
        // The fixed merchant URLs are what CheckoutActivity watches for, and the notification
        // webhook goes along with them.
        val checkoutOrder = order.copy(
            merchantUrl = MerchantUrl(PAYMENT_SUCCESS_URL, PAYMENT_FAILURE_URL, PAYMENT_CANCEL_URL, notificationWebHook)
        )
        // Both checkout paths use 23314, so the caller handles them in one branch.
        activity.startActivityForResult(
            Intent(activity, CheckoutActivity::class.java).putExtra(CheckoutActivity.ORDER, checkoutOrder),
            23314
        )
    }

    fun paymentCheckout(
        activity: Activity,
        checkOutUrl: String,
        successCallbackUrl: String,
        failureCallbackUrl: String,
        cancelCallbackUrl: String
    ) {
        // The page here comes from the caller, so no order or session is sent and a successful
        // result carries no session.
        activity.startActivityForResult(
            Intent(activity, CheckoutActivity::class.java)
                .putExtra(CheckoutActivity.CHECKOUT_URL, checkOutUrl)
                .putExtra(CheckoutActivity.MERCHANT_URL, MerchantUrl(successCallbackUrl, failureCallbackUrl, cancelCallbackUrl)),
            23314
        )
    }

    fun orderDetail(activity: Activity, orderId: String) {
        openInformation(activity, 23315, orderId, null)
    }

    /**
     * Captures the order of the last checkout session, with the shipping details in jsonData.
     */
    fun capturePayment(activity: Activity, jsonData: String) {
        // Null when no checkout session was recorded, and the screen is still opened with a null
        // id.
        val orderId = ResourceRegistry.instance.getCheckoutSession().value?.orderId
        // Malformed jsonData makes Gson throw on the caller's thread before any screen opens.
        openInformation(activity, 23316, orderId, Gson().fromJson(jsonData, ShippingInfo::class.java))
    }

    fun refunds(activity: Activity, orderId: String, jsonData: String) {
        openInformation(activity, 23317, orderId, Gson().fromJson(jsonData, PaymentRefund::class.java))
    }

    fun updateOrderReference(activity: Activity, orderId: String, orderReferenceId: String) {
        openInformation(activity, 23318, orderId, OrderReference(orderReferenceId))
    }

    fun renderCartPage(activity: Activity, language: String, country: String, publicKey: String, amount: Double) {
        openInformation(activity, 23319, null, WidgetProperties(language, country, publicKey, amount))
    }

    fun renderProduct(activity: Activity, language: String, country: String, publicKey: String, amount: Double) {
        openInformation(activity, 23320, null, WidgetProperties(language, country, publicKey, amount))
    }

    /**
     * Cancelling reads the same request shape as a refund.
     */
    fun cancelOrder(activity: Activity, orderId: String, jsonData: String) {
        openInformation(activity, 23321, orderId, Gson().fromJson(jsonData, PaymentRefund::class.java))
    }

    fun authoriseOrder(activity: Activity, orderId: String) {
        openInformation(activity, 23322, orderId, null)
    }

    fun paymentOptions(activity: Activity, jsonData: String) {
        openInformation(activity, 23323, null, Gson().fromJson(jsonData, PaymentOptionsRequest::class.java))
    }

    /**
     * The request code goes both into the intent and to startActivityForResult, so the screen
     * receives it as an extra and the caller gets it back in onActivityResult.
     */
    private fun openInformation(activity: Activity, requestCode: Int, orderId: String?, request: Parcelable?) {
        activity.startActivityForResult(
            Intent(activity, InformationActivity::class.java)
                .putExtra(InformationActivity.REQUEST_CODE, requestCode)
                .putExtra(InformationActivity.ORDER_ID, orderId)
                .putExtra(InformationActivity.REQUEST, request),
            requestCode
        )
    }

    companion object {
        /**
         * CheckoutActivity matches the page's navigation against these by prefix to end the
         * checkout.
         */
        const val PAYMENT_SUCCESS_URL = "dalrinix://checkout/success"
        const val PAYMENT_FAILURE_URL = "dalrinix://checkout/failure"
        const val PAYMENT_CANCEL_URL = "dalrinix://checkout/cancel"

        /**
         * by lazy builds the single instance on first use and is synchronized, so concurrent first
         * calls share it.
         */
        val instance: CheckoutSdk by lazy { CheckoutSdk() }
    }
}
