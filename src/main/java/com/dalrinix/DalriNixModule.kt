/*
 * Bridges JavaScript calls in a React Native app to the CheckoutSdk singleton. Each @ReactMethod
 * entry point stores its Promise in the one shared _promise slot, then calls a plain overload that
 * forwards the arguments to CheckoutSdk.instance. Setter calls resolve their promise with null
 * straight away. Calls that open a screen leave it pending until activityEventListener gets
 * onActivityResult, reads the Intent through PaymentResultParser or InformationResultParser, and
 * resolves with a Gson JSON string or a message string. Because there is one slot, every call
 * replaces the promise a still-open screen would settle, and the only rejection comes from
 * rejectNoActivity.
 */
package com.dalrinix

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import checkout.CheckoutSdk
import checkout.InformationResultParser
import checkout.PaymentResultParser
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.google.gson.Gson
import com.dalrinix.model.response.AuthoriseOrder
import com.dalrinix.model.response.CheckoutSession
import com.dalrinix.model.response.PaymentOptionsResponse

/**
 * Building an instance registers activityEventListener with the React context in the init block,
 * so results are heard from construction onward.
 */
class DalriNixModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  private var _promise: Promise? = null

  /**
   * JavaScript looks the module up by this exact string, so renaming it breaks every caller.
   */
  override fun getName(): String {
    return "DalriNix"
  }

  /**
   * Overrides only onActivityResult from BaseActivityEventListener. Every branch resolves through
   * the shared _promise, not through a promise tied to the screen that was opened.
   */
  private val activityEventListener = object : BaseActivityEventListener() {
    override fun onActivityResult(
      activity: Activity?,
      requestCode: Int,
      resultCode: Int,
      data: Intent?
    ) {
      // 23314 is the checkout flow; 23315..23323 are the information screens
      when (requestCode) {
        23314 -> {
          // The parser is given the request code as well as the data. The result is read only when
          // it accepts all three; a canceled result (the shopper pressed back) resolves as canceled.
          if (PaymentResultParser.hasPaymentResult(requestCode, resultCode, data)) {
            // After this !!, Kotlin smart-casts the data parameter to Intent, which is why the
            // getter calls below pass data without another !!.
            val paymentResult = PaymentResultParser.getPaymentResult(data!!)
            // 101: completed, 100: canceled, 102: failed
            when (paymentResult?.status) {
              101 -> {
                val checkoutSession: CheckoutSession? = PaymentResultParser.getCheckoutSession(data)
                // JavaScript receives a JSON string, not an object, and must parse it. Gson turns
                // a null session into the string "null".
                _promise?.resolve(Gson().toJson(checkoutSession))
              }

              100 -> {
                // A cancel resolves rather than rejects, so callers tell it apart from success
                // only by comparing this fixed text.
                _promise?.resolve("Payment canceled")
                Toast.makeText(activity, "Payment canceled", Toast.LENGTH_LONG).show()
              }

              102 -> {
                // Falls back to the fixed text when message is null. The same text is shown in the
                // toast below.
                _promise?.resolve(paymentResult.message ?: "Payment error")
                Toast.makeText(
                  activity,
                  paymentResult.message ?: "Payment error",
                  Toast.LENGTH_LONG
                ).show()
              }
            }
          } else if (resultCode == Activity.RESULT_CANCELED) {
            _promise?.resolve("Payment canceled")
          }
        }

        // Every information-screen branch has this shape: hasResult gates it, status 100 resolves
        // with the JSON of the getter's object, and status 101 shows a toast and resolves with the
        // message or a fixed fallback. Nothing resolves when hasResult is false or the status is
        // anything else.
        23318 -> {
          if (InformationResultParser.hasResult(requestCode, resultCode, data)) {
            val result: InformationResult? = InformationResultParser.getInformationResult(data!!)
            // 100: success, 101: error
            when (result?.status) {
              100 -> {
                // On success JavaScript gets the order reference as a JSON string.
                val orderReference = InformationResultParser.getOrderReference(data)
                _promise?.resolve(Gson().toJson(orderReference))
              }

              101 -> {
                Toast.makeText(
                  activity,
                  result.message ?: "Order Reference error",
                  Toast.LENGTH_LONG
                ).show()
                _promise?.resolve(result.message ?: "Order Reference error")
              }
            }
          }
        }

        // The cancel-order branch. Its success value comes from getCancelOrderResponse.
        23321 -> {
          if (InformationResultParser.hasResult(requestCode, resultCode, data)) {
            val result: InformationResult? = InformationResultParser.getInformationResult(data!!)
            when (result?.status) {
              100 -> {
                // The !! on the line above already smart-cast data to Intent, so it is passed here
                // as is.
                val cancelOrderResponse = InformationResultParser.getCancelOrderResponse(data)
                _promise?.resolve(Gson().toJson(cancelOrderResponse))
              }

              101 -> {
                Toast.makeText(
                  activity,
                  result.message ?: "Cancel order error",
                  Toast.LENGTH_LONG
                ).show()
                _promise?.resolve(result.message ?: "Cancel order error")
              }
            }
          }
        }

        // The order-detail branch. On success it resolves with the JSON from getOrderDetail.
        23315 -> {
          if (InformationResultParser.hasResult(requestCode, resultCode, data)) {
            val result: InformationResult? = InformationResultParser.getInformationResult(data!!)
            when (result?.status) {
              100 -> {
                val orderDetail = InformationResultParser.getOrderDetail(data)
                _promise?.resolve(Gson().toJson(orderDetail))
              }

              101 -> {
                // Unlike the other screens, an error here shows no toast; it is only returned to
                // JavaScript.
                _promise?.resolve(result.message ?: "Order Detail error")
              }
            }
          }
        }

        // The payment-options branch. Its success path differs from the others in the way shown
        // below.
        23323 -> {
          if (InformationResultParser.hasResult(requestCode, resultCode, data)) {
            val result: InformationResult? = InformationResultParser.getInformationResult(data!!)
            when (result?.status) {
              100 -> {
                val paymentOptionsResponse =
                  InformationResultParser.getPaymentOptionsResponse(data)
                // The success value is resolved in a task posted to the main looper, so it runs
                // after this callback returns. _promise is read when that task runs, not now, so a
                // call that replaces _promise in between receives this result.
                Handler(Looper.getMainLooper()).post { resolvePaymentOptions(paymentOptionsResponse) }
              }

              101 -> {
                Toast.makeText(
                  activity,
                  result.message ?: "Payment options error",
                  Toast.LENGTH_LONG
                ).show()
                _promise?.resolve(result.message ?: "Payment options error")
              }
            }
          }
        }

        // The authorise-order branch.
        23322 -> {
          if (InformationResultParser.hasResult(requestCode, resultCode, data)) {
            val result: InformationResult? = InformationResultParser.getInformationResult(data!!)
            when (result?.status) {
              100 -> {
                val authoriseOrder = InformationResultParser.getAuthoriseOrder(data)
                // Like the payment-options branch, this is deferred through the main looper, and
                // _promise is read only when the posted task runs.
                Handler(Looper.getMainLooper()).post { resolveAuthorisedOrder(authoriseOrder) }
              }

              101 -> {
                Toast.makeText(
                  activity,
                  result.message ?: "Authorise order error",
                  Toast.LENGTH_LONG
                ).show()
                _promise?.resolve(result.message ?: "Authorise order error")
              }
            }
          }
        }

        // The capture-payment branch. On success it resolves with the JSON from getCapturePayment.
        23316 -> {
          if (InformationResultParser.hasResult(requestCode, resultCode, data)) {
            val result: InformationResult? = InformationResultParser.getInformationResult(data!!)
            when (result?.status) {
              100 -> {
                val capturePayment = InformationResultParser.getCapturePayment(data)
                _promise?.resolve(Gson().toJson(capturePayment))
              }

              101 -> {
                Toast.makeText(
                  activity,
                  result.message ?: "Capture Payment error",
                  Toast.LENGTH_LONG
                ).show()
                _promise?.resolve(result.message ?: "Capture Payment error")
              }
            }
          }
        }

        // The refunds branch. It resolves with the JSON from getRefundsResponse or with the error
        // text.
        23317 -> {
          if (InformationResultParser.hasResult(requestCode, resultCode, data)) {
            val result: InformationResult? = InformationResultParser.getInformationResult(data!!)
            when (result?.status) {
              100 -> {
                val refundsResponse = InformationResultParser.getRefundsResponse(data)
                _promise?.resolve(Gson().toJson(refundsResponse))
              }

              101 -> {
                Toast.makeText(
                  activity,
                  result.message ?: "Refunds error",
                  Toast.LENGTH_LONG
                ).show()
                _promise?.resolve(result.message ?: "Refunds error")
              }
            }
          }
        }

        // The cart-page branch.
        23319 -> {
          if (InformationResultParser.hasResult(requestCode, resultCode, data)) {
            val result: InformationResult? = InformationResultParser.getInformationResult(data!!)
            when (result?.status) {
              100 -> {
                val cartPage = InformationResultParser.getCartPage(data)
                _promise?.resolve(Gson().toJson(cartPage))
              }

              101 -> {
                Toast.makeText(
                  activity,
                  result.message ?: "Cart page error",
                  Toast.LENGTH_LONG
                ).show()
                _promise?.resolve(result.message ?: "Cart page error")
              }
            }
          }
        }

        // The product branch. It is the last request code handled, and any code outside
        // 23314..23323 is ignored.
        23320 -> {
          if (InformationResultParser.hasResult(requestCode, resultCode, data)) {
            val result: InformationResult? = InformationResultParser.getInformationResult(data!!)
            when (result?.status) {
              100 -> {
                val product = InformationResultParser.getProduct(data)
                _promise?.resolve(Gson().toJson(product))
              }

              101 -> {
                Toast.makeText(
                  activity,
                  result.message ?: "Product error",
                  Toast.LENGTH_LONG
                ).show()
                _promise?.resolve(result.message ?: "Product error")
              }
            }
          }
        }
      }
    }

    // Reached only through the posted task on the main looper. It serializes with Gson, so a null
    // response becomes the string "null".
    private fun resolvePaymentOptions(paymentOptionsResponse: PaymentOptionsResponse?) {
      _promise?.resolve(Gson().toJson(paymentOptionsResponse))
    }

    // Reached only through the posted task on the main looper, in the same way as
    // resolvePaymentOptions.
    private fun resolveAuthorisedOrder(authoriseOrder: AuthoriseOrder?) {
      _promise?.resolve(Gson().toJson(authoriseOrder))
    }
  }

  /**
   * This block must stay below the activityEventListener property. Kotlin runs property
   * initializers and init blocks in declaration order, so moving it above would register a
   * listener that is still null.
   */
  init {

    reactContext.addActivityEventListener(activityEventListener)
  }

  /**
   * Not annotated, so JavaScript cannot call it. initSdk reaches it, and the name is unrelated to
   * the init block above.
   */
  fun init(
    authToken: String,
    apiUrl: String,
    notificationWebHook: String,
    publishKey: String,
    notificationToken: String,
    isSandbox: Boolean
  ) {
    // The six values are passed in the same order. Most are Strings, so a swapped argument would
    // still compile.
    CheckoutSdk.instance
      .init(
        authToken,
        apiUrl,
        notificationWebHook,
        publishKey,
        notificationToken,
        isSandbox
      )
  }

  fun createOrder(
    orderReferenceId: String,
    description: String
  ) {
    CheckoutSdk.instance.createOrder(
      orderReferenceId,
      description
    )
  }

  fun setCountry(countryCode: String, currency: String) {
    CheckoutSdk.instance.setCountry(countryCode, currency)
  }

  /**
   * The amount is passed through without any range check, so zero or negative values reach the SDK
   * unchanged.
   */
  fun setShippingAmount(amount: Double) {
    CheckoutSdk.instance.setShippingAmount(amount)
  }

  fun setPaymentType(paymentType: String) {
    CheckoutSdk.instance.setPaymentType(paymentType)
  }

  fun setCurrency(newCurrency: String) {
    CheckoutSdk.instance.setCurrency(newCurrency)
  }

  /**
   * Returns Unit, which lets callers write `currentActivity ?: return rejectNoActivity()` inside
   * Unit functions. The rejection carries the code E_ACTIVITY_DOES_NOT_EXIST.
   */
  private fun rejectNoActivity() {
    _promise?.reject("E_ACTIVITY_DOES_NOT_EXIST", "Current activity is null")
  }

  /**
   * Of these overloads, the checkout screen and the later screen-opening calls need a foreground
   * activity. If there is none they reject the stored promise before the SDK is called.
   */
  fun paymentCheckout(
    checkOutUrl: String,
    successCallbackUrl: String,
    failureCallbackUrl: String,
    cancelCallbackUrl: String
  ) {
    // currentActivity comes from ReactContextBaseJavaModule. The elvis return leaves before
    // CheckoutSdk is touched.
    val activity: Activity =
      currentActivity ?: return rejectNoActivity()
    CheckoutSdk.instance.paymentCheckout(
      activity,
      checkOutUrl,
      successCallbackUrl,
      failureCallbackUrl,
      cancelCallbackUrl
    )
  }

  /**
   * Prices, tax and discount are Doubles, and quantity is an Int. None of them is checked here, so
   * zero, negative or duplicate items reach the SDK as given.
   */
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
    CheckoutSdk.instance.addItem(
      name,
      referenceId,
      sku,
      type,
      price,
      taxAmount,
      discountAmount,
      quantity
    )
  }

  /**
   * Takes no arguments and never needs an activity.
   */
  fun clearItem() {
    CheckoutSdk.instance.clearItem()
  }

  fun setCustomerInfo(
    firstName: String,
    lastName: String,
    phoneNumber: String,
    email: String,
    subscribed: Boolean
  ) {
    CheckoutSdk.instance.setCustomerInfo(
      firstName,
      lastName,
      phoneNumber,
      email,
      subscribed
    )
  }

  /**
   * Billing and shipping take the same eight Strings in the same order, so the compiler cannot
   * catch an argument swap in either call.
   */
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
    CheckoutSdk.instance.setBillingAddress(
      firstName,
      lastName,
      phoneNumber,
      addressLine1,
      addressLine2,
      country,
      region,
      city
    )
  }

  /**
   * Mirrors setBillingAddress but calls the SDK's shipping setter.
   */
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
    CheckoutSdk.instance.setShippingAddress(
      firstName,
      lastName,
      phoneNumber,
      addressLine1,
      addressLine2,
      country,
      region,
      city
    )
  }

  /**
   * Needs only the foreground activity. The result comes back through the activity listener.
   */
  fun paymentOrder() {
    val activity =
      currentActivity ?: return rejectNoActivity()
    CheckoutSdk.instance.paymentOrder(activity)
  }

  /**
   * Takes the same parameters as renderProduct but opens the cart page instead.
   */
  fun renderCartPage(
    language: String,
    country: String,
    publicKey: String,
    amount: Double
  ) {
    val activity =
      currentActivity ?: return rejectNoActivity()
    CheckoutSdk.instance.renderCartPage(
      activity,
      language,
      country,
      publicKey,
      amount
    )
  }

  /**
   * Opens the product screen. The result arrives through the listener's product branch.
   */
  fun renderProduct(
    language: String,
    country: String,
    publicKey: String,
    amount: Double
  ) {
    val activity =
      currentActivity ?: return rejectNoActivity()
    CheckoutSdk.instance.renderProduct(
      activity,
      language,
      country,
      publicKey,
      amount
    )
  }

  /**
   * jsonData is handed to the SDK as a raw string and is not parsed or checked here.
   */
  fun paymentOptions(jsonData: String) {
    val activity =
      currentActivity ?: return rejectNoActivity()
    CheckoutSdk.instance.paymentOptions(activity, jsonData)
  }

  fun getCapturePayment(jsonData: String) {
    val activity =
      currentActivity ?: return rejectNoActivity()
    CheckoutSdk.instance.capturePayment(activity, jsonData)
  }

  /**
   * Has no activity check, so it works even when no screen is in the foreground.
   */
  fun setDiscount(amount: Double, name: String) {
    CheckoutSdk.instance.setDiscount(amount, name)
  }

  /**
   * Both ids are forwarded unchanged along with the activity.
   */
  fun updateOrderReference(orderId: String, orderReferenceId: String) {
    val activity =
      currentActivity ?: return rejectNoActivity()
    CheckoutSdk.instance.updateOrderReference(activity, orderId, orderReferenceId)
  }

  fun getOrderDetail(orderId: String) {
    val activity =
      currentActivity ?: return rejectNoActivity()
    CheckoutSdk.instance.orderDetail(activity, orderId)
  }

  /**
   * Needs a foreground activity. It settles through the listener's authorise-order branch.
   */
  fun authoriseOrder(orderId: String) {
    val activity =
      currentActivity ?: return rejectNoActivity()
    CheckoutSdk.instance.authoriseOrder(activity, orderId)
  }

  /**
   * jsonData is passed to the SDK as is, together with the order id.
   */
  fun refunds(orderId: String, jsonData: String) {
    val activity =
      currentActivity ?: return rejectNoActivity()
    CheckoutSdk.instance.refunds(activity, orderId, jsonData)
  }

  /**
   * Settles through the listener's cancel-order branch, or through a rejection when there is no
   * activity.
   */
  fun cancelOrder(orderId: String, jsonData: String) {
    val activity =
      currentActivity ?: return rejectNoActivity()
    CheckoutSdk.instance.cancelOrder(activity, orderId, jsonData)
  }

  /**
   * JavaScript calls this as initSdk, while the Kotlin-side forwarder is named init.
   */
  @ReactMethod
  fun initSdk(
    authToken: String,
    apiUrl: String,
    notificationWebHook: String,
    publishKey: String,
    notificationToken: String,
    isSandbox: Boolean,
    promise: Promise
  ) {
    // Storing this promise replaces any promise still waiting on an open screen. That earlier
    // promise can then no longer be settled by this module.
    _promise = promise
    init(
      authToken,
      apiUrl,
      notificationWebHook,
      publishKey,
      notificationToken,
      isSandbox
    )
    // Resolves with null as soon as init returns. No result from the SDK is checked.
    promise.resolve(null)
  }

  @ReactMethod
  fun createOrder(
    orderReferenceId: String,
    description: String,
    promise: Promise
  ) {
    _promise = promise
    createOrder(
      orderReferenceId,
      description
    )
    promise.resolve(null)
  }

  @ReactMethod
  fun setCountry(countryCode: String, currency: String, promise: Promise) {
    // Setter calls store their promise too, but none of them opens a screen, so each resolves it
    // once the SDK is updated.
    _promise = promise
    setCountry(countryCode, currency)
    promise.resolve(null)
  }

  @ReactMethod
  fun setShippingAmount(amount: Double, promise: Promise) {
    _promise = promise
    setShippingAmount(amount)
    promise.resolve(null)
  }

  @ReactMethod
  fun setPaymentType(paymentType: String, promise: Promise) {
    _promise = promise
    setPaymentType(paymentType)
    promise.resolve(null)
  }

  @ReactMethod
  fun setCurrency(newCurrency: String, promise: Promise) {
    _promise = promise
    setCurrency(newCurrency)
    promise.resolve(null)
  }

  /**
   * JavaScript's startPayment maps to paymentCheckout. The promise is not resolved here. It waits
   * for the checkout result branch or for a rejection when there is no activity.
   */
  @ReactMethod
  fun startPayment(
    checkoutUrl: String,
    successCallbackUrl: String,
    failureCallbackUrl: String,
    cancelCallbackUrl: String,
    promise: Promise
  ) {
    _promise = promise
    paymentCheckout(
      checkoutUrl,
      successCallbackUrl,
      failureCallbackUrl,
      cancelCallbackUrl
    )
  }

  /**
   * Resolves with null right after the item is forwarded. JavaScript can therefore add several
   * items in sequence, each awaiting its own promise.
   */
  @ReactMethod
  fun addItem(
    name: String,
    referenceId: String,
    sku: String,
    type: String,
    price: Double,
    taxAmount: Double,
    discountAmount: Double,
    quantity: Int,
    promise: Promise
  ) {
    _promise = promise
    addItem(
      name,
      referenceId,
      sku,
      type,
      price,
      taxAmount,
      discountAmount,
      quantity
    )
    promise.resolve(null)
  }

  /**
   * Clearing items resolves at once, as the setters do.
   */
  @ReactMethod
  fun clearItem(promise: Promise) {
    _promise = promise
    clearItem()
    promise.resolve(null)
  }

  @ReactMethod
  fun setCustomerInfo(
    firstName: String,
    lastName: String,
    phoneNumber: String,
    email: String,
    subscribed: Boolean,
    promise: Promise
  ) {
    _promise = promise
    setCustomerInfo(
      firstName,
      lastName,
      phoneNumber,
      email,
      subscribed
    )
    promise.resolve(null)
  }

  /**
   * Resolves with null after forwarding. The billing and shipping overloads differ only in which
   * SDK setter they call.
   */
  @ReactMethod
  fun setBillingAddress(
    firstName: String,
    lastName: String,
    phoneNumber: String,
    addressLine1: String,
    addressLine2: String,
    country: String,
    region: String,
    city: String,
    promise: Promise
  ) {
    _promise = promise
    setBillingAddress(
      firstName,
      lastName,
      phoneNumber,
      addressLine1,
      addressLine2,
      country,
      region,
      city
    )
    promise.resolve(null)
  }

  @ReactMethod
  fun setShippingAddress(
    firstName: String,
    lastName: String,
    phoneNumber: String,
    addressLine1: String,
    addressLine2: String,
    country: String,
    region: String,
    city: String,
    promise: Promise
  ) {
    _promise = promise
    setShippingAddress(
      firstName,
      lastName,
      phoneNumber,
      addressLine1,
      addressLine2,
      country,
      region,
      city
    )
    promise.resolve(null)
  }

  /**
   * The promise stays pending until onActivityResult handles a matching request code, or it is
   * rejected when there is no activity.
   */
  @ReactMethod
  fun paymentOrder(promise: Promise) {
    _promise = promise
    paymentOrder()
  }

  /**
   * Like renderProduct below, it leaves the promise for the listener to settle.
   */
  @ReactMethod
  fun renderCartPage(
    language: String,
    country: String,
    publicKey: String,
    amount: Double,
    promise: Promise
  ) {
    _promise = promise
    renderCartPage(language, country, publicKey, amount)
  }

  @ReactMethod
  fun renderProduct(
    language: String,
    country: String,
    publicKey: String,
    amount: Double,
    promise: Promise
  ) {
    _promise = promise
    renderProduct(language, country, publicKey, amount)
  }

  /**
   * Settled later on the main looper, through resolvePaymentOptions, on success.
   */
  @ReactMethod
  fun paymentOptions(jsonData: String, promise: Promise) {
    _promise = promise
    paymentOptions(jsonData)
  }

  /**
   * JavaScript's capturePayment forwards to getCapturePayment.
   */
  @ReactMethod
  fun capturePayment(jsonData: String, promise: Promise) {
    _promise = promise
    getCapturePayment(jsonData)
  }

  /**
   * A setter, so the promise resolves here and not in the listener.
   */
  @ReactMethod
  fun setDiscount(amount: Double, name: String, promise: Promise) {
    _promise = promise
    setDiscount(amount, name)
    promise.resolve(null)
  }

  /**
   * The promise is settled by the listener's order-reference branch, or rejected when there is no
   * foreground activity.
   */
  @ReactMethod
  fun updateOrderReference(
    orderId: String,
    orderReferenceId: String,
    promise: Promise
  ) {
    _promise = promise
    updateOrderReference(orderId, orderReferenceId)
  }

  /**
   * JavaScript's orderDetail forwards to getOrderDetail.
   */
  @ReactMethod
  fun orderDetail(orderId: String, promise: Promise) {
    _promise = promise
    getOrderDetail(orderId)
  }

  /**
   * A successful result is resolved through resolveAuthorisedOrder after being posted to the main
   * looper.
   */
  @ReactMethod
  fun authoriseOrder(orderId: String, promise: Promise) {
    _promise = promise
    authoriseOrder(orderId)
  }

  /**
   * Left pending until the refunds branch of the listener handles the result.
   */
  @ReactMethod
  fun refunds(orderId: String, jsonData: String, promise: Promise) {
    _promise = promise
    refunds(orderId, jsonData)
  }

  /**
   * Left pending until the cancel-order branch resolves it with JSON or an error message.
   */
  @ReactMethod
  fun cancelOrder(orderId: String, jsonData: String, promise: Promise) {
    _promise = promise
    cancelOrder(orderId, jsonData)
  }
}
