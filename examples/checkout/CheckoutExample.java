/*
 * Drives the React Native checkout module as JavaScript would, against PaymentApiStub. A resumed
 * host activity backs a BridgeReactContext, and DalriNixModule is the first module
 * TamaraReactPackage creates. Every method goes through call, which hands it a JavaScriptPromise.
 * call then opens any screen the method started for a result, plays the shopper on a checkout
 * page, and returns that screen's result through the context. The order id from the first
 * paymentOrder session is used by the order calls that follow.
 */
package checkout;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.view.ViewGroup;
import android.webkit.WebView;
import checkout.stub.JavaScriptPromise;
import checkout.stub.PaymentApiStub;
import com.dalrinix.DalriNixModule;
import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.Promise;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * React Native's part for the checkout module: with a host activity resumed it builds the
 * ReactApplicationContext, takes DalriNix from TamaraReactPackage, calls its methods as JavaScript
 * would against PaymentApiStub, plays the shopper on the checkout page, hands each screen's result
 * to the context and prints what each promise resolved.
 * Run: mvn -B -o test -Dtest=CheckoutExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class CheckoutExample {
    /**
     * Set once in run. call reads it to find the screen the module started and to return that
     * screen's result.
     */
    private Activity host;
    private BridgeReactContext reactContext;

    @Test
    public void run() throws Exception {
        try (PaymentApiStub api = PaymentApiStub.start()) {
            host = Robolectric.buildActivity(Activity.class).setup().get();
            reactContext = new BridgeReactContext(host.getApplication());
            // Resuming the context with the host gives the module a current activity to start its
            // screens from.
            reactContext.onHostResume(host);
            // Relies on the package listing DalriNixModule first.
            DalriNixModule dalriNix = (DalriNixModule) new TamaraReactPackage().createNativeModules(reactContext).get(0);

            call("initSdk", null, p -> dalriNix.initSdk("merchant-token", api.url(),
                    "https://shop.example/notifications", "publish-key", "notification-token", true, p));
            call("createOrder", null, p -> dalriNix.createOrder("ref-1001", "Two books", p));
            call("setCountry", null, p -> dalriNix.setCountry("SA", "SAR", p));
            call("addItem", null, p -> dalriNix.addItem("Novel", "item-1", "SKU-NOVEL", "Physical",
                    120.0, 18.0, 10.0, 2, p));
            call("addItem", null, p -> dalriNix.addItem("Cookbook", "item-2", "SKU-COOK", "Physical",
                    75.5, 11.33, 0.0, 1, p));
            call("setCustomerInfo", null, p -> dalriNix.setCustomerInfo("Sara", "Ali", "500000001",
                    "sara@shop.example", true, p));
            call("setBillingAddress", null, p -> dalriNix.setBillingAddress("Sara", "Ali", "500000001",
                    "1 King Road", "Flat 2", "SA", "Riyadh Region", "Riyadh", p));
            call("setShippingAddress", null, p -> dalriNix.setShippingAddress("Sara", "Ali", "500000001",
                    "9 Palm Street", "", "SA", "Makkah Region", "Jeddah", p));
            call("setShippingAmount", null, p -> dalriNix.setShippingAmount(25.0, p));
            call("setDiscount", null, p -> dalriNix.setDiscount(30.0, "WELCOME", p));
            // "pay" is the id of the checkout page link the shopper follows. The resolved value is
            // a JSON string that carries order_id.
            Object session = call("paymentOrder", "pay", dalriNix::paymentOrder);
            String orderId = new Gson().fromJson((String) session, JsonObject.class).get("order_id").getAsString();

            call("orderDetail", null, p -> dalriNix.orderDetail(orderId, p));
            call("authoriseOrder", null, p -> dalriNix.authoriseOrder(orderId, p));
            call("capturePayment", null, p -> dalriNix.capturePayment("{\"shipped_at\":\"2026-12-16T10:00:00Z\","
                    + "\"shipping_company\":\"Courier\",\"tracking_number\":\"TRK-1\",\"tracking_url\":\"https://courier.example/TRK-1\"}", p));
            // 86.83 is the Cookbook's price of 75.5 plus its tax of 11.33.
            call("refunds", null, p -> dalriNix.refunds(orderId,
                    "{\"comment\":\"Cookbook returned\",\"total_amount\":{\"amount\":86.83,\"currency\":\"SAR\"}}", p));
            call("cancelOrder", null, p -> dalriNix.cancelOrder(orderId,
                    "{\"comment\":\"Rest not wanted\",\"total_amount\":{\"amount\":100.0,\"currency\":\"SAR\"}}", p));
            call("updateOrderReference", null, p -> dalriNix.updateOrderReference(orderId, "ref-1001-B", p));
            // 329.83 matches 2 × 120 + 75.5 in prices, plus 18 + 11.33 tax and 25 shipping, less
            // the 10 item discount and the 30 discount.
            call("paymentOptions", null, p -> dalriNix.paymentOptions("{\"country\":\"SA\",\"order_value\":"
                    + "{\"amount\":329.83,\"currency\":\"SAR\"},\"phone_number\":\"500000001\",\"is_vip\":false}", p));
            call("renderCartPage", null, p -> dalriNix.renderCartPage("en", "SA", "publish-key", 329.83, p));
            call("renderProduct", null, p -> dalriNix.renderProduct("ar", "SA", "publish-key", 120.0, p));
            // A second checkout in which the shopper follows the "cancel" link instead.
            call("paymentOrder", "cancel", dalriNix::paymentOrder);
        }
    }

    /**
     * Calls one method as JavaScript would; a screen it opens is run to its end (the shopper
     * following the link with the given id on a checkout page) and its result handed on.
     */
    private Object call(String method, String shopperLink, Consumer<Promise> javaScript) throws Exception {
        JavaScriptPromise promise = new JavaScriptPromise();
        javaScript.accept(promise);
        // Null when the method opened no screen, as with the pure API calls, which then only print
        // their promise.
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        if (started != null) {
            // The started class is built by name, from the intent as it would arrive after
            // crossing processes, so the screen reads its extras as on a device.
            Activity screen = Robolectric.buildActivity(
                    Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class),
                    acrossProcesses(started.intent)).setup().get();
            // Only CheckoutActivity shows a page; its WebView is the first child of the content
            // view. Any other screen has no page to wait for.
            WebView page = screen instanceof CheckoutActivity
                    ? (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0) : null;
            // Waits until the screen either finishes on its own or has loaded a URL. After 20
            // seconds waitFor throws.
            waitFor(() -> screen.isFinishing() || (page != null && shadowOf(page).getLastLoadedUrl() != null));
            if (!screen.isFinishing()) {
                String url = shadowOf(page).getLastLoadedUrl();
                String html;
                // Fetches the loaded page's HTML over HTTP, so the shopper's link can be found in
                // it.
                try (InputStream in = new URL(url).openStream()) {
                    html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                System.out.println("  checkout page " + url + ": " + html);
                // For shopperLink "pay", this matches id="pay" href="…", and group 1 is the href.
                // If no such link exists, group(1) throws IllegalStateException.
                Matcher link = Pattern.compile("id=\"" + shopperLink + "\" href=\"([^\"]+)\"").matcher(html);
                link.find();
                // Hands the link to the page's own WebViewClient, as if the shopper tapped it, so
                // the activity decides its result itself.
                shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link.group(1));
            }
            // The result is passed to the context with the original request code, which lets it
            // reach the module's listener. Idling the main looper then runs any promise resolution
            // that was posted.
            reactContext.onActivityResult(host, started.requestCode, shadowOf(screen).getResultCode(),
                    acrossProcesses(shadowOf(screen).getResultIntent()));
            shadowOf(getMainLooper()).idle();
        }
        // A promise that was never settled prints "(not settled)", and call then returns its value
        // unchanged.
        System.out.println(method + " -> " + (promise.settled ? promise.value : "(not settled)"));
        return promise.value;
    }

    /** An intent as the system hands it on: written to a parcel and read back (the tests use it too). */
    static Intent acrossProcesses(Intent intent) {
        // The parcel round trip leaves only what an intent can carry between processes.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // The position must be rewound to 0, or reading would start after the data just written.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Without this class loader, Parcelable extras of the app's own classes could not be read
        // back from the copy.
        copy.setExtrasClassLoader(CheckoutExample.class.getClassLoader());
        return copy;
    }

    /**
     * Uses a wall-clock deadline of 20 seconds and idles the main looper between 10 ms sleeps. It
     * throws AssertionError if the condition never holds.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("screen did not finish");
            }
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
