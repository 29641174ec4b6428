/*
 * Runs each DalriNix native module job on a Robolectric device, the way JavaScript would call it,
 * and checks what its promise receives. setUp starts a fresh PaymentApiStub, resumes a
 * BridgeReactContext with a host activity, takes the module from TamaraReactPackage and points
 * initSdk at the stub. Jobs that open a screen go through call, which launches the activity the
 * module started for result, waits for it, plays the shopper's navigation and hands the result
 * back through the context. The order builder calls keep their state in the module between calls,
 * so placeOrder has to run before paymentOrder or any job on the placed order.
 */
package checkout;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;
import checkout.stub.JavaScriptPromise;
import checkout.stub.PaymentApiStub;
import com.dalrinix.DalriNixModule;
import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.Promise;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import java.util.List;
import java.util.function.Consumer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Each job of the DalriNix module, called as JavaScript calls it, against PaymentApiStub. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutModuleTest {
    private PaymentApiStub api;
    private Activity host;
    private BridgeReactContext reactContext;
    private DalriNixModule dalriNix;

    @Before
    public void setUp() throws Exception {
        // Started first because initSdk below needs its url; tearDown closes it, so each test
        // talks to a new one.
        api = PaymentApiStub.start();
        // setup() takes the activity to the resumed state; it is the host whose
        // startActivityForResult calls the call helper reads back through its shadow.
        host = Robolectric.buildActivity(Activity.class).setup().get();
        reactContext = new BridgeReactContext(host.getApplication());
        // Makes the host the context's current activity;
        // callsThatOpenNoScreenOrFindNoActivitySettleAtOnce shows paymentOrder rejecting once
        // onHostDestroy has cleared it.
        reactContext.onHostResume(host);
        // get(0) and the cast rely on DalriNixModule being the first module the package creates;
        // any other first module makes the cast throw ClassCastException.
        dalriNix = (DalriNixModule) new TamaraReactPackage().createNativeModules(reactContext).get(0);
        // This promise is never read; the call only points the SDK at the stub's url.
        dalriNix.initSdk("token", api.url(), "https://shop.example/hook", "key", "note", true, new JavaScriptPromise());
    }

    @After
    public void tearDown() {
        api.close();
    }

    /** Two books of 120 (tax 18, discount 10) and one of 75.5 (tax 11.33), shipping 25, discount 30: 329.83. */
    private String placeOrder(String shopperUrl) throws Exception {
        // One promise serves every builder call and is never checked; only the separate promise
        // that call makes for paymentOrder is read.
        JavaScriptPromise p = new JavaScriptPromise();
        dalriNix.createOrder("ref-1", "Books", p);
        dalriNix.setCountry("SA", "SAR", p);
        // Tax and discount count once per line, not per unit: 2 × 120 + 75.5 + 18 + 11.33 + 25 −
        // 10 − 30 = 329.83, the total the other tests expect.
        dalriNix.addItem("Novel", "i1", "N", "Physical", 120.0, 18.0, 10.0, 2, p);
        dalriNix.addItem("Cookbook", "i2", "C", "Physical", 75.5, 11.33, 0.0, 1, p);
        dalriNix.setShippingAmount(25.0, p);
        dalriNix.setDiscount(30.0, "WELCOME", p);
        // paymentOrder's promise holds a String, either the session JSON or a message such as
        // "Payment canceled"; any other type makes the cast throw.
        return (String) call(dalriNix::paymentOrder, shopperUrl).value;
    }

    private JsonObject placeOrderAndPay() throws Exception {
        // The query after the success URL checks that a URL carrying parameters still counts as
        // reaching it.
        return json(placeOrder(CheckoutSdk.PAYMENT_SUCCESS_URL + "?paid=1"));
    }

    private static JsonObject json(Object value) {
        // The value must be the JSON String a promise resolved with, or the cast throws before
        // Gson parses it.
        return new Gson().fromJson((String) value, JsonObject.class);
    }

    /** Calls one method, runs the screen it opens (the shopper reaching shopperUrl) and hands its result on. */
    private JavaScriptPromise call(Consumer<Promise> javaScript, String shopperUrl) throws Exception {
        JavaScriptPromise promise = new JavaScriptPromise();
        // The job runs synchronously up to starting its screen, so the shadow can report that
        // start on the next line.
        javaScript.accept(promise);
        // Robolectric records the start instead of running the activity, so the test builds it
        // itself; if the job started nothing this is null and the next line throws.
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        // The class comes from the intent's component name, so any screen the module opens works
        // here; the intent passes through CheckoutExample.acrossProcesses before the screen gets
        // it.
        Activity screen = Robolectric.buildActivity(
                Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class),
                CheckoutExample.acrossProcesses(started.intent)).setup().get();
        // Only a CheckoutActivity is expected to hold a WebView as the first child of its content
        // view; for other screens page stays null and the loop waits for the screen to finish.
        WebView page = screen instanceof CheckoutActivity
                ? (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0) : null;
        // Twenty seconds for the screen; past that, assertTrue fails the test instead of looping
        // forever.
        long deadline = System.currentTimeMillis() + 20000;
        // Stops as soon as the screen finishes on its own or its WebView has loaded its first URL;
        // idle runs what was posted to the main thread, and the sleep gives background work, such
        // as a request to the stub, time to answer.
        while (!screen.isFinishing() && (page == null || shadowOf(page).getLastLoadedUrl() == null)) {
            assertTrue("screen did not finish", System.currentTimeMillis() < deadline);
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A screen still open is a checkout page waiting for the shopper; handing shopperUrl to
        // its WebViewClient plays the shopper's browser reaching that URL.
        if (!screen.isFinishing()) {
            shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, shopperUrl);
        }
        // The screen's result code and intent go back as Android would hand them to the host, so
        // the module's activity listener can settle the promise.
        reactContext.onActivityResult(host, started.requestCode, shadowOf(screen).getResultCode(),
                CheckoutExample.acrossProcesses(shadowOf(screen).getResultIntent()));
        // Lets callbacks that the result posted to the main thread run before the promise is read.
        shadowOf(getMainLooper()).idle();
        return promise;
    }

    @Test
    public void checkoutResolvesSessionOnSuccessAndTextOnCancelOrFailure() throws Exception {
        JsonObject session = placeOrderAndPay();
        // The checkout URL sits under the stub's own /checkout/ path, so it comes from the API's
        // session, and a session just made is "new".
        assertTrue(session.get("checkout_url").getAsString().startsWith(api.url() + "checkout/"));
        assertEquals("new", session.get("status").getAsString());

        // A cancel URL with a query still counts as cancel; the module also toasts the text, which
        // the next line reads.
        assertEquals("Payment canceled", placeOrder(CheckoutSdk.PAYMENT_CANCEL_URL + "?x=1"));
        assertEquals("Payment canceled", ShadowToast.getTextOfLatestToast());
        assertEquals("Payment failed", placeOrder(CheckoutSdk.PAYMENT_FAILURE_URL));

        // startPayment shows the given page; its own URLs end it, a session is only known to paymentOrder
        Consumer<Promise> startPayment = p -> dalriNix.startPayment("https://pay.example/c/9",
                "https://shop.example/ok", "https://shop.example/ko", "https://shop.example/back", p);
        // Success resolves the string "null", since startPayment has no session to hand back.
        assertEquals("null", call(startPayment, "https://shop.example/ok?order=9").value);
        assertEquals("Payment canceled", call(startPayment, "https://shop.example/back").value);
        assertEquals("Payment failed", call(startPayment, "https://shop.example/ko").value);
        // the closest of nested merchant URLs decides
        Consumer<Promise> nested = p -> dalriNix.startPayment("https://pay.example/c/9", "https://shop.example/pay",
                "https://shop.example/pay/declined", "https://shop.example/pay/cancel", p);
        // This URL also begins with the success URL, yet resolves as failure: the longer failure
        // URL decides over the success URL it extends.
        assertEquals("Payment failed", call(nested, "https://shop.example/pay/declined?ref=A1").value);
        assertEquals("Payment canceled", call(nested, "https://shop.example/pay/cancel").value);

        // the shopper leaves the checkout page with the back key
        JavaScriptPromise back = new JavaScriptPromise();
        // Only the start runs here: the screen is never built, and the host gets RESULT_CANCELED
        // with no intent, as the back key leaves it; the cart from the earlier placeOrder calls is
        // still in the module.
        dalriNix.paymentOrder(back);
        reactContext.onActivityResult(host, shadowOf(host).getNextStartedActivityForResult().requestCode,
                Activity.RESULT_CANCELED, null);
        assertEquals("Payment canceled", back.value);

        // a session the API refuses fails the payment with the API's message
        dalriNix.clearItem(new JavaScriptPromise());
        // No shopperUrl is needed: the screen finishes by itself once the API refuses the session,
        // so call never navigates.
        assertEquals("Order has no items", call(dalriNix::paymentOrder, null).value);
    }

    @Test
    public void orderDetailShowsTheBuiltOrder() throws Exception {
        // The order id comes from the session paymentOrder resolved, which orderDetail then looks
        // up.
        String orderId = placeOrderAndPay().get("order_id").getAsString();
        JsonObject detail = json(call(p -> dalriNix.orderDetail(orderId, p), null).value);
        assertEquals("ref-1", detail.get("order_reference_id").getAsString());
        // The 329.83 built by placeOrder, compared as a double within 0.001.
        assertEquals(329.83, detail.getAsJsonObject("total_amount").get("amount").getAsDouble(), 0.001);
        assertEquals("SAR", detail.getAsJsonObject("total_amount").get("currency").getAsString());
    }

    @Test
    public void orderCallsChangeTheStoredOrder() throws Exception {
        // Each step builds on the last: the order is authorised before capture, which
        // apiErrorsReachStatus101 shows failing on a new order.
        String orderId = placeOrderAndPay().get("order_id").getAsString();
        assertEquals("authorised", json(call(p -> dalriNix.authoriseOrder(orderId, p), null).value)
                .get("status").getAsString());
        // capturePayment gets only the JSON body and no order id, yet the answer names the order
        // just placed.
        JsonObject capture = json(call(p -> dalriNix.capturePayment("{\"tracking_number\":\"T1\"}", p), null).value);
        assertEquals(orderId, capture.get("order_id").getAsString());
        assertEquals(329.83, capture.getAsJsonObject("captured_amount").get("amount").getAsDouble(), 0.001);
        // Refunding 29.83 of the captured 329.83 leaves 300 unrefunded, hence partially_refunded.
        JsonObject refund = json(call(p -> dalriNix.refunds(orderId,
                "{\"comment\":\"back\",\"total_amount\":{\"amount\":29.83,\"currency\":\"SAR\"}}", p), null).value);
        assertEquals("partially_refunded", refund.get("status").getAsString());
        assertEquals(29.83, refund.getAsJsonObject("refunded_amount").get("amount").getAsDouble(), 0.001);
        JsonObject cancel = json(call(p -> dalriNix.cancelOrder(orderId,
                "{\"total_amount\":{\"amount\":50,\"currency\":\"SAR\"}}", p), null).value);
        assertEquals("canceled", cancel.get("status").getAsString());
        assertEquals(50, cancel.getAsJsonObject("canceled_amount").get("amount").getAsDouble(), 0.001);
        // The answer is the order itself, already showing the new reference.
        assertEquals("ref-2", json(call(p -> dalriNix.updateOrderReference(orderId, "ref-2", p), null).value)
                .get("order_reference_id").getAsString());
    }

    @Test
    public void paymentOptionsAndWidgetsFollowTheAmount() throws Exception {
        JsonObject options = json(call(p -> dalriNix.paymentOptions(
                "{\"country\":\"SA\",\"order_value\":{\"amount\":150,\"currency\":\"SAR\"}}", p), null).value);
        assertTrue(options.get("has_available_payment_options").getAsBoolean());
        // Collects each label's instalment count; replace strips the spaces List.toString puts
        // after commas, so [2, 3] compares as "[2,3]".
        assertEquals("[2,3]", options.getAsJsonArray("available_payment_labels").asList().stream()
                .map(label -> label.getAsJsonObject().get("instalment").getAsString()).toList().toString()
                .replace(" ", ""));
        JsonObject cart = json(call(p -> dalriNix.renderCartPage("en", "SA", "key", 329.83, p), null).value);
        // 329.83 / 4 = 82.4575, shown rounded to 82.46.
        assertEquals("Split into 4 interest-free payments of 82.46 SAR", cart.get("text").getAsString());
        JsonObject product = json(call(p -> dalriNix.renderProduct("ar", "AE", "key", 120.0, p), null).value);
        assertEquals(3, product.get("instalments").getAsInt());
        // The country decides the currency: AE answers in AED.
        assertEquals("AED", product.getAsJsonObject("instalment_amount").get("currency").getAsString());
    }

    @Test
    public void callsThatOpenNoScreenOrFindNoActivitySettleAtOnce() {
        // Each builder call, and clearItem, settles its promise before returning: none of them
        // starts a screen, so no looper run is needed.
        for (Consumer<Promise> setter : List.<Consumer<Promise>>of(
                p -> dalriNix.initSdk("token", api.url(), "https://shop.example/hook", "key", "note", true, p),
                p -> dalriNix.createOrder("ref-1", "Books", p), p -> dalriNix.setCountry("SA", "SAR", p),
                p -> dalriNix.setCurrency("SAR", p), p -> dalriNix.setPaymentType("PAY_BY_INSTALMENTS", p),
                p -> dalriNix.addItem("Novel", "i1", "N", "Physical", 120.0, 18.0, 10.0, 2, p),
                p -> dalriNix.setShippingAmount(25.0, p), p -> dalriNix.setDiscount(30.0, "WELCOME", p),
                p -> dalriNix.setCustomerInfo("Sara", "Ali", "500000001", "sara@shop.example", true, p),
                p -> dalriNix.setBillingAddress("Sara", "Ali", "5", "1 King Road", "", "SA", "Riyadh", "Riyadh", p),
                p -> dalriNix.setShippingAddress("Sara", "Ali", "5", "9 Palm Street", "", "SA", "Makkah", "Jeddah", p),
                dalriNix::clearItem)) {
            JavaScriptPromise promise = new JavaScriptPromise();
            setter.accept(promise);
            assertTrue(promise.settled);
        }
        // onHostDestroy clears the context's current activity; paymentOrder then rejects at once
        // instead of starting a screen.
        reactContext.onHostDestroy();
        JavaScriptPromise promise = new JavaScriptPromise();
        dalriNix.paymentOrder(promise);
        assertEquals("E_ACTIVITY_DOES_NOT_EXIST: Current activity is null", promise.rejection);
    }

    @Test
    public void apiErrorsReachStatus101() throws Exception {
        // every screen resolves the API's message; all but order detail also show it
        assertEquals("Order not found", call(p -> dalriNix.orderDetail("order-404", p), null).value);
        // No order was placed under order-404, so every order job on it gets the same message.
        assertEquals("Order not found", call(p -> dalriNix.updateOrderReference("order-404", "r", p), null).value);
        assertEquals("Order not found", call(p -> dalriNix.cancelOrder("order-404", "{}", p), null).value);
        String orderId = placeOrderAndPay().get("order_id").getAsString();
        // An order still new, never authorised, cannot be captured.
        assertEquals("Order is new and cannot be captured",
                call(p -> dalriNix.capturePayment("{}", p), null).value);
        // Before capture nothing is refundable, so even 5 SAR falls outside 0 to the refundable
        // 0.0.
        assertEquals("Refund must be between 0 and the refundable {\"amount\":0.0,\"currency\":\"SAR\"}",
                call(p -> dalriNix.refunds(orderId, "{\"total_amount\":{\"amount\":5,\"currency\":\"SAR\"}}", p), null).value);
        // The first authorise succeeds; only the second, on an order already authorised, fails.
        call(p -> dalriNix.authoriseOrder(orderId, p), null);
        assertEquals("Order is authorised and cannot be authorised",
                call(p -> dalriNix.authoriseOrder(orderId, p), null).value);
        // The failure also shows as a toast, unlike orderDetail's.
        assertEquals("Order is authorised and cannot be authorised", ShadowToast.getTextOfLatestToast());
        assertEquals("Country FR is not supported",
                call(p -> dalriNix.renderCartPage("en", "FR", "key", 10.0, p), null).value);
        assertEquals("Country FR is not supported", ShadowToast.getTextOfLatestToast());
        assertEquals("Country FR is not supported",
                call(p -> dalriNix.renderProduct("en", "FR", "key", 10.0, p), null).value);
        assertEquals("Country FR is not supported", call(p -> dalriNix.paymentOptions(
                "{\"country\":\"FR\",\"order_value\":{\"amount\":10,\"currency\":\"EUR\"}}", p), null).value);
    }
}
